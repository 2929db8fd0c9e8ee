/*
 * Builds and parses ISO 8583 messages from a per-subclass field table, ftypes, that is loaded once
 * through getTypes() and shared by every instance. Each message keeps an MTI (field 0), a BitSet
 * of present fields and a map from "f"+number to a String or byte[] value. Setters check each
 * value against its field type and length, then set its bit. encode() walks the set bits in
 * ascending order and joins each field's encoding, starting with the bitmap built from the BitSet.
 * decode() reverses this, reading fields in bitmap order from the bytes through the same setters.
 */
package com.bs.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * ISO 8583 报文定义.
 */
public abstract class ISO8583 implements UDataInf
{

	/**
	 * Filler character passed to Util.bcd when encodeBinary packs a BCD field.
	 */
	protected static char _Padding = (char) 0x46; //	BCD编码填充字符
	/**
	 * Highest field number. It is set from the table size in the constructor and from Field.Count
	 * in getTypesProperties.
	 */
	protected static int MaxIdx = 64;	//最大域数目

	/**
	 * Indexed by field number. Entries for undefined fields are null.
	 */
	protected static ISO8583Type[] ftypes = null;
	/**
	 * Size of the scratch buffer in encode(), so also the largest encoded message.
	 */
	protected static int MaxLen = 1024;	//最大数据域

	protected String mti;
	protected BitSet bitmap;
	/**
	 * Keys are "f" plus the field number. Values are byte[] for type 'B' and String otherwise.
	 */
	protected Map fields;				//域集合


	/**
	 * 派生类执行域认证
	 */
	protected abstract void OnCheck(byte[] message) throws decoderException;

	// - Methods -

	public ISO8583()
	{
		mti = null;
		bitmap = new BitSet();
		fields = new Hashtable();

		// Only the first instance calls getTypes(). Later instances of any subclass reuse that
		// table.
		if (ftypes == null)	ftypes = getTypes();		//Singleton

		// A 65-entry table covers fields 0 to 64. Anything larger switches to 128 fields.
		if (ftypes.length <= 65)
			MaxIdx = 64;
		else
			MaxIdx = 128;
	}

  public void decode(byte[] b) throws decoderException
  {
    // Clearing first stops fields from an earlier message leaking into this one.
    reset();
    DataInputStream mdis = new DataInputStream(new ByteArrayInputStream(b));

    String emti = decodeStr(mdis, 0);
    pout("- decode: f0\t = " + emti);
    // The bitmap is read with the fixed length of field 1's type, so its size comes from the table
    // and not from the message's extension bit.
    byte[] bmp = decodeBin(mdis, 1, ftypes[1].l);
    pout("- decode: f1\t = [" + Util.px(bmp) + "]..." + bmp.length);

    //解码
    try
    {
      int i;
      setField(0, emti);
      setField(1, bmp);

      int n = 2;
      for(i = n; i <= MaxIdx; i++)
      {
        // Presence is tested on the bitmap bytes read from the message, not on this.bitmap, which
        // the setters fill as they go.
        if(!Util.getBit(bmp, i)) continue;

        switch(ftypes[i].t)
        {
        case '2': //var: LL
        case '3': //var: LLL
        case '4': //var: LLLL
          // decodeVar returns the data without its prefix. setVar then adds the length back, so
          // the stored form matches what encodeBinary expects.
          setVar(i, decodeVar(mdis, i));
          break;
        case 'B': //bin: LL..LL
          setField(i, decodeBin(mdis, i, ftypes[i].l));
          break;
        default: //str: L..L
          setField(i, decodeStr(mdis, i));
        }
        pout("- decode: f" + i + "\t = " + fields.get("f" + i));
      }
      // The subclass check runs only when the last field (64 or 128) is present, and it gets the
      // raw message.
      if(hasField(MaxIdx)) OnCheck(b); //b为原始报文
    }
    catch (encoderException ie)
    {
      ie.printStackTrace();
      // Setter errors such as a fixed-length mismatch are reported to callers as decode errors.
      throw new decoderException(ie.toString());
    }
  }

	protected byte[] decodeBin(DataInputStream mdis, int i, int l) throws decoderException
	{
		if (l < 0)
			throw new decoderException(".decodeBin."+i+" Invalid length "+l);
		byte[] bin = new byte[l];
		try
		{
			mdis.readFully(bin, 0, l);
		} catch (IOException e)
		{
			throw new decoderException(e.toString());
		}
		return bin;
	}

	protected String decodeStr(DataInputStream mdis, int i) throws decoderException
	{
		if( ftypes[i].t != 'N' && ftypes[i].t != 'A' && ftypes[i].t != 'S')
			throw new decoderException(".decodeStr."+i+" Type not match "+ftypes[i].t);

		int l = ftypes[i].l;

		// - fix bits
		// l is a count of digits. Two digits go in each byte, so 19 digits read 10 bytes.
		if (ftypes[i].bcd)	l = (l + 1) / 2;
		byte[] b = decodeBin(mdis, i, l);

		return ftypes[i].bcd ? Util.bcd(b, ftypes[i].l) : new String(b);
	}

	/**
	 * 解析可变长字段，支持BCD/ASCII,LL/LLLL.
	 */
	protected String decodeVar(DataInputStream mdis, int i) throws decoderException
	{
		if( ftypes[i].t != '2' && ftypes[i].t != '3' && ftypes[i].t != '4')
			throw new decoderException(".decodeVar."+i+" Type not match "+ftypes[i].t);

		// ll is the count of length digits: 2, 3 or 4.
		int ll = ftypes[i].t - '0';
		String len = null;
		byte[] bt = null;

		if( ftypes[i].bcd )
		{
			// BCD prefixes use one byte per two digits, so LL reads 1 byte and LLL reads 2. The
			// data length is also in digits, so a length of 5 reads (5+1)/2 = 3 bytes.
			bt = decodeBin(mdis, i, (ll+1)/2);			//var: LL bcd
			len = Util.bcd(bt);
			ll = parseLength(len, i);					//数据长度

			bt = decodeBin(mdis, i, (ll+1)/2);
			pout("decodeVar = " + Util.px(bt) + "..." + len);			//may not print

			return Util.bcd(bt, ll);
		}

		//ASCII var:LLVar,not bcd
		if (i == 63)
		{
		  // Field 63 has a 2-byte BCD prefix that yields four decimal digits. This mirrors how
		  // encodeBinary writes type '4'.
		  bt = decodeBin(mdis, i, 2);
		  len = Util.bcd(bt, 4);	//get decimal '0008'
		}
		else
		{
			// An ASCII prefix is ll characters, for example "12" followed by 12 data bytes.
			bt = decodeBin(mdis, i, ll);
			len = new String(bt);	//get decimal
		}

		pout("decodeVar = " + Util.px(bt) + "..." + len);			//may not print

		//按长度读取数据
		bt = decodeBin(mdis, i, parseLength(len, i));

		return new String(bt);
	}

	private static int parseLength(String len, int i) throws decoderException
	{
		int n;
		try
		{
			// For example "012" gives 12. Non-numeric text such as "1A" or a negative count is
			// reported as a decode error.
			n = Integer.parseInt(len);
		} catch (NumberFormatException e)
		{
			throw new decoderException(".decodeVar."+i+" Invalid length "+len);
		}
		if (n < 0)
			throw new decoderException(".decodeVar."+i+" Invalid length "+len);
		return n;
	}

	/**
	 * 8583编码
	 */
	public byte[] encode() throws encoderException
	{
		int len = 0;

		//set the bitmap
		bitmap.clear(1);

		pout("- MaxIdx = " + MaxIdx);					//test
		pout("- BitMap = " + bitmap);					//test
		pout("- Fields = " + fields);					//test

		// Bit 0 of the BitSet leaves the bytes unchanged: (0-1)%8 is -1 and 0x80 >>> -1 shifts by
		// 31, giving 0. Through setObject this requires ftypes[1].l to equal 8 or 16 to match.
		setField(1, BitmapCodec.encode(bitmap, MaxIdx == 128));

		byte[] data = null;
		// The whole encoded message must fit in MaxLen bytes; a longer one is an encoder error.
		byte[] mb = new byte[MaxLen];

		//Do encodeBinary(i)
		// Bit 0 is set by reset(), so the MTI is written first, then the bitmap, then the fields
		// in order.
		int i = bitmap.nextSetBit(0);      //支持Field 0-128
		while( i >= 0 )
		{
			data = encodeBinary(i);          //调用对编码方式的 数据进行编码
			if( data != null )
			{
				pout("- encodeBinary("+i+") = " + Util.px(data)); //test
				// The check runs before copying, so an overflowing field throws instead of writing
				// past mb.
				if (len + data.length > mb.length)
					throw new encoderException(".encode."+i+" Message too long "+(len + data.length));
				// Passing data.length as maxLen copies the bytes with no space padding and returns
				// the new end offset.
				len = BitmapCodec.encode(data, data.length, mb, len);         //放在报文中
			}
			i = bitmap.nextSetBit(i+1);
		}

		//Fix Length
		data = new byte[len];
		System.arraycopy(mb, 0, data, 0, len);
		return data;
	}

	/**
	 * 送出二进制报文
	 */
	protected byte[] encodeBinary(int i)
	{
		if( !bitmap.get(i) )	return null;
		Object val=fields.get("f"+i);
		if( val == null ) return null;

		// Binary fields are stored already encoded and are sent as they are.
		if( ftypes[i].t == 'B' )	return (byte[]) val;

		byte[] buf = null;
		String src = (String) val;  //取得{数据},自动对齐成bcd
		pout("No."+i+"\t=" + src);  //test

		if( ftypes[i].t == '4' )    //取得数据长度部分，长度不用HEX形式，而用'0008'形式给出。
		{
			// The first four characters are the decimal length, packed as BCD into the leading
			// bytes. The rest is copied as plain bytes from offset 2.
			buf = Util.bcd( src.substring(0,4) );
			byte[] b = src.substring(4).getBytes(); //取出数据部分，
			byte[] bb = new byte[2+b.length];

			System.arraycopy(buf,0,bb,0,buf.length);//压打包
			System.arraycopy(b,0,bb,2,b.length);

			return bb;
		}

		// ASCII fields are sent as the platform-default bytes of the stored string, prefix
		// included.
		if (!ftypes[i].bcd)	buf = src.getBytes();
		else
		{
			//LLLVAR:BCD的补一个 '0'，使之成多偶数个字节
			if( ftypes[i].t == '3' ) src = '0' + src; //zero_char

			//移位对齐
			buf = Util.bcd(src, _Padding); //fill the _Padding char
		}

		return buf;
	}

	/**
	 * 二进制报文域
	 */
	public byte[] getBin(int i) throws decoderException
	{
		if( ftypes[i].t != 'B' )
			throw new decoderException(".getBin."+i+" should be type(B)");
		return (byte[]) fields.get("f"+i);
	}

	/**
	 * 数字/定长字串类型域
	 */
	public String getStr(int i) throws decoderException
	{
		if( ftypes[i].t != 'A' && ftypes[i].t != 'N' && ftypes[i].t != 'S' )
			throw new decoderException(".getStr."+i+" should be type(ANS)");

		return (String) fields.get("f"+i);
	}

	/**
	 * Define fields type here.
	 */
	protected abstract ISO8583Type[] getTypes();

	protected static ISO8583Type[] getTypesProperties(String propertyFile)
	{
		ResourceBundle conf = ResourceBundle.getBundle(propertyFile);

		MaxIdx = Util.getInteger(conf, "Field.Count", 64);

		if (MaxIdx != 64 && MaxIdx != 128)
		{
			perr("(MaxIdx:" + MaxIdx + ") Field.Count need 64 or 128 !");
			return null;
		}

		ISO8583Type[] types = new ISO8583Type[MaxIdx + 1];

		String type = null;
		for (int i = 0; i <= MaxIdx; i++)
		{
			type = Util.getString(conf, "Field." + i, null);
			if (type != null)
			{
				char t;
				int l = 0;
				boolean bcd = (Util.getInteger(conf, "Field." + i + ".bcd", 0) == 1);

				String info = Util.getString(conf, "Field." + i + ".info", null);
				if(info != null) info = Util.toChinese(info);

				if (type.equals("LLVAR"))
				{
					types[i] = new ISO8583Type(i, '2', 99, bcd, info);
				}
				else if (type.equals("LLLVAR"))
				{
					types[i] = new ISO8583Type(i, '3', 999, bcd, info);
				}
				else
				{
					t = type.charAt(0);
					l = Integer.parseInt(type.substring(1));
					types[i] = new ISO8583Type(i, t, l, bcd, info);
				}
			}
		}
		return types;
	}

	/**
	 * 可变长字段
	 */
	public String getVar(int i) throws decoderException
	{
		int ll = ftypes[i].t - '0';

		if ( ftypes[i].t != '2' && ftypes[i].t != '3' && ftypes[i].t != '4')
			throw new decoderException(".getVar."+i+" should be LLVar/LLLVar");

		String t=(String) fields.get("f"+i);
		// Drops the ll-character length prefix that setVar added, so "05HELLO" returns "HELLO".
		return t.substring(ll);
	}

	/**
	 *	判断是否有某个域
	 *	@return boolean
	 */
	public boolean hasField(int i)
	{
		return bitmap.get(i);
	}

	/**
	 * @param args String[]
	 */
	public static void main(String[] args) throws Exception
	{
		byte[] dta = null;
		ISO8583BU msgx = new ISO8583BU();

		try
		{
			msgx.show();
			dta = msgx.testEncode();
			msgx.printInfo("main.testEncode");
			// Decoding the bytes just encoded checks that both directions agree.
			msgx.decode(dta);
			msgx.printInfo("main.decode");
			msgx.testBCD("0123456789ABCDef");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			msgx.printInfo("main.Exception");
		}
	}

	protected static void perr(String str)
	{
		System.err.println(str);
	}

	/**
	 * The body is empty, so every pout call in this class produces no output.
	 */
	protected static void pout(String mesg)
	{
	}

	public void printData(String mesg)
	{
	}

	/**
	 * 显示域集合
	 */
	public void printInfo(String mesg)
	{
		System.out.println("=== ISO8583.printInfo === " + mesg + " ===");

		int i = 0;
		Object data = null;

		i = bitmap.nextSetBit(0);      //支持Field 0-128
		while (i >= 0)
		{
			data = fields.get("f"+i);   //不同格式,放入字符串

			switch(i){
			case 1:  //位图打印出字节形式与位形式
			case 52:
			case 64:
			case 128:
				// These fields are printed in hex from the byte[] cast.
				System.out.println("- Field." + i + "\t= " + Util.px((byte[]) data));
				break;
			default:
				System.out.println("- Field." + i + "\t= " + data);
			}
			i = bitmap.nextSetBit(i+1);
		}

		System.out.println("- BitMap = " + bitmap);
	}

	public void reset()
	{
		fields.clear();
		bitmap.clear();
		// Bit 0 stays set so the MTI is written first by encode() and listed first by printInfo.
		bitmap.set(0); //mti
	}

	/**
	 * 变长数据不能使用设置,类型检查
	 */
	public void setField(int i, String arg) throws encoderException
	{

		//变长数据不能使用此接口设定
		if( ftypes[i].t == '2' || ftypes[i].t == '3' )
			throw new encoderException(".setField."+i+" should use setVar");

		if( arg == null )
		{
			bitmap.clear(i);
			return;
		}

		// The length is counted in default-charset bytes, so a multibyte character counts as more
		// than one.
		int b = arg.getBytes().length;
		setObject(i, arg, b);
	}

	/**
	 * 固定长度
	 */
	public void setField(int i, byte[] arg) throws encoderException
	{
		if( ftypes[i].t != 'B' )
			throw new encoderException(".setField."+i+" Type not match "+ftypes[i].t);

		if( arg == null )
		{
			bitmap.clear(i);
			return;
		}

		setObject(i, arg, arg.length);
	}

	/**
	 * 设置数据域
	 */
	protected void setObject(int i, Object t, int b) throws encoderException
	{
		//定长数据必须为指定长度
		if( ftypes[i].t != '2' && ftypes[i].t != '3' && ftypes[i].t != '4' )
			if( b != ftypes[i].l )
				throw new encoderException(".setField."+i+" Length not match "+ftypes[i].l+"/"+t);

		if( t != null )
		{
			bitmap.set(i);
			fields.put("f" + i, t);
		}
		else bitmap.clear(i);
	}

	/**
	 * 设置变长数据域,数据前加补零的长度
	 */
	public void setVar(int i, String arg) throws encoderException
	{
		int b = 0;
		int ll = ftypes[i].t - '0';
		// The limit is what ll length digits can count: 99 bytes for LLVAR, else 999.
		int ml = ll == 2 ? 99 : 999;

		if (ll!= 2 && ll != 3 && ll != 4)
			throw new encoderException(".setVar."+i+" should be LLVar/LLLVar");

		if( arg == null )
		{
			bitmap.clear(i);
			return;
		}

		// The limit applies to the data bytes before the prefix is added.
		b = arg.getBytes().length;
		if( b > ml )
			throw new encoderException(".setVar."+i+" Value too long "+b);

		// The stored value is the length prefix from coder.zeroInt followed by the data, which is
		// the form getVar and encodeBinary expect.
		String t = coder.zeroInt(b, ll) + arg;

		b = t.getBytes().length;
		setObject(i, t, b);
	}


//======== DEBUG ===========================

	public void show(){
		// This calls getTypes() again instead of reading the shared ftypes.
		ISO8583Type[]types = getTypes();
		for(int i=0; i<types.length; i++)
		{
			if(types[i] != null){
				System.out.println(i + "\t" + types[i]);
			}
		}
	}

	public static void show(ISO8583Type[] types){
		for(int i=0; i<types.length; i++)
		{
			if(types[i] != null ){
				System.out.println(i + "\t" + types[i]);
			}
		}
	}



}

//class ISO8583 end
