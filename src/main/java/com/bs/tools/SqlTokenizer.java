package com.bs.tools;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

class SqlTokenizer {
    private StreamTokenizer _tokenizer;

    public SqlTokenizer(String sql) {
        _tokenizer = new StreamTokenizer(new StringReader(sql));
        // With white space made ordinary, each space, tab or line end comes back as its own token,
        // so strip keeps the spacing between words and lines.
        _tokenizer.ordinaryChars(0, ' ');
        // Numbers are words as written; '/' is division, not a comment, and '-' a sign.
        _tokenizer.ordinaryChars('-', '9');
        _tokenizer.wordChars('0', '9');
        _tokenizer.wordChars('.', '.');
    }

    public String getNext() {
        String token = null;
        try {
            if (_tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                switch (_tokenizer.ttype) {
                case StreamTokenizer.TT_NUMBER:
                    // Not reached: the constructor turns number parsing off, so numbers come
                    // back as words, as written.
                    token = Double.toString(_tokenizer.nval);
                    break;
                case StreamTokenizer.TT_WORD:
                    token = _tokenizer.sval;
                    break;
                case StreamTokenizer.TT_EOL:
                    token = "\n";
                    break;
                case '"':
                case '\'':
                    // a quoted string keeps its quotes and contents
                    token = (char) _tokenizer.ttype + _tokenizer.sval + (char) _tokenizer.ttype;
                    break;
                default:
                    token = String.valueOf((char) _tokenizer.ttype);
                }
            }
        } catch (IOException e) {
            System.out.println(e);
        }
        return token;
    }

    // Removes qualifiers from names, keeping only the part after the last '.'; numbers and
    // quoted strings stay as they are.
    public static String strip(String sql) {
        SqlTokenizer tokenizer = new SqlTokenizer(sql);
        String token, retVal = "";
        int dot;
        String str;
        // Tokens are joined with nothing added between them; spacing survives only because spaces
        // are tokens themselves.
        while ((token = tokenizer.getNext()) != null) {
            if (Character.isLetter(token.charAt(0)) && (dot = token.lastIndexOf('.')) != -1)
                str = token.substring(dot + 1);
            else
                str = token;
            retVal += str;
        }
        return retVal;
    }
}
