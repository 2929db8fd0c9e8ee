package com.bs.tools;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

class SqlTokenizer {
    private StreamTokenizer _tokenizer;

    public SqlTokenizer(String sql) {
        _tokenizer = new StreamTokenizer(new StringReader(sql));
        // With space made ordinary, each space comes back as its own token, so strip keeps the
        // spacing between words.
        _tokenizer.ordinaryChar(' ');
    }

    public String getNext() {
        String token = null;
        try {
            if (_tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                switch (_tokenizer.ttype) {
                case StreamTokenizer.TT_NUMBER:
                    // Numbers are rebuilt through Double.toString, so 12 in the input becomes
                    // "12.0".
                    token = Double.toString(_tokenizer.nval);
                    break;
                case StreamTokenizer.TT_WORD:
                    token = new String(_tokenizer.sval);
                    break;
                case StreamTokenizer.TT_EOL:
                    token = null;
                    break;
                default:
                    token = String.valueOf((char) _tokenizer.ttype);
                }
            }
        } catch (IOException e) {
            System.out.println(e);
        }
        return (token);
    }

    // Removes qualifiers from tokens, keeping only the part after the last '.'.
    public static String strip(String sql) {
        SqlTokenizer tokenizer = new SqlTokenizer(sql);
        String token, retVal = "";
        int dot;
        String str;
        // Tokens are joined with nothing added between them; spacing survives only because spaces
        // are tokens themselves.
        while ((token = tokenizer.getNext()) != null) {
            if ((dot = token.lastIndexOf('.')) != -1)
                str = token.substring(dot + 1);
            else
                str = token;
            retVal += str;
        }
        return (retVal);
    }
}
