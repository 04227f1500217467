package com.velsarex.VelsaRexSDK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Supported Lang Syntax (postfix, evaluated on a stack):
 * AND, OR, MATCH, URL, <regex>
 * Supported Lang Expr Example:
 * URL <regex> MATCH
 * URL <regex1> MATCH URL <regex2> MATCH AND
 */
class TPLang {
    private static final String LOG_TAG = "TPLang";

    static final String TPL_TOK_CTL_MATCH = String.valueOf((char)1);
    static final String TPL_TOK_UNUSED1 = String.valueOf((char)2);
    static final String TPL_TOK_CTL_URL = String.valueOf((char)3);
    static final String TPL_TOK_UNUSED2 = String.valueOf((char)4);
    static final String TPL_TOK_CTL_AND = String.valueOf((char)5);
    static final String TPL_TOK_CTL_OR = String.valueOf((char)6);

    private static final String MATCH = "match";
    private static final String OR = "or";
    private static final String AND = "and";
    private static final String URL = "url";

    // Dictionary tags
    static final Long TPL_TOK_STR = Long.valueOf(0);
    static final Long TPL_TOK_TYPE = Long.valueOf(1);

    static final Long TPL_TOKEN_TYPE_CTL = Long.valueOf(22);
    static final Long TPL_TOKEN_TYPE_DATA = Long.valueOf(33);

    //  [
    //  	{
    //  		22 : '\u0001'
    //  	}, ...
    //  ]
    ArrayList<Map<Long,String>> toks = null;

    // Constructor
    TPLang(List<Map<Object,Object>> xcpTokens) throws IllegalArgumentException {

        if (TPLog.LOG13.isLoggable()) {
            TPLog.LOG13.d(LOG_TAG, "TPlang created");
        }

        ArrayList<Map<Long, String>> tokens = new ArrayList<Map<Long,String>>(xcpTokens.size());
        Iterator<Map<Object,Object>> it = xcpTokens.iterator();

        while(it.hasNext()) {

            Map<Object, Object> tok = it.next();
            if (tok.size() < 2) {
                throw new IllegalArgumentException("Unknown Token format");
            }
            String value = (String) tok.get(TPL_TOK_STR);
            Long type = (Long) tok.get(TPL_TOK_TYPE);

            if (type == null) {
                throw new IllegalArgumentException("No Token type");
            }
            if (value == null) {
                throw new IllegalArgumentException("No value");
            }

            if (type.equals(TPL_TOKEN_TYPE_CTL)) {
                if (!value.equals(TPL_TOK_CTL_MATCH) && !value.equals(TPL_TOK_CTL_URL) &&
                        !value.equals(TPL_TOK_CTL_AND) && !value.equals(TPL_TOK_CTL_OR)) {
                    throw new IllegalArgumentException("Unknown Control Token");
                }

                Map<Long,String> map = new Hashtable<Long,String>();
                map.put(TPL_TOKEN_TYPE_CTL, value);
                tokens.add(map);

            } else if (type.equals(TPL_TOKEN_TYPE_DATA)) {
                if (value.length() <= 0) {
                    throw new IllegalArgumentException("Empty regex");
                }

                Map<Long,String> map = new Hashtable<Long,String>();
                map.put(TPL_TOKEN_TYPE_DATA, value);
                tokens.add(map);

            } else {
                throw new IllegalArgumentException("Unknown token type");
            }
        }

        toks = tokens;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("--- Token list ---\n");

        Iterator<Map<Long,String>> it = toks.iterator();
        while(it.hasNext()) {
            Map<Long,String> obj = it.next();

            if (obj.containsKey(TPL_TOKEN_TYPE_CTL)) {
                Object value = obj.get(TPL_TOKEN_TYPE_CTL);
                if (value.equals(TPL_TOK_CTL_MATCH)) {
                    value = "match";
                } else if (value.equals(TPL_TOK_CTL_URL)) {
                    value = "url";
                } else if (value.equals(TPL_TOK_CTL_AND)) {
                    value = "and";
                } else if (value.equals(TPL_TOK_CTL_OR)) {
                    value = "or";
                }

                sb.append(" Control: ").append(value).append("\n");

            } else if (obj.containsKey(TPL_TOKEN_TYPE_DATA)) {
                sb.append(" DATA: ").append(obj.get(TPL_TOKEN_TYPE_DATA)).append("\n");
            } else {
                sb.append("UNKNOWN TOKEN!!!\n");

            }
        }

        return sb.toString();
    }

    // Interpreter evaluator
    boolean run(String urlToMatch) throws IllegalArgumentException {

        if (TPLog.LOG13.isLoggable()) {
            TPLog.LOG13.d(LOG_TAG, "TPLang run on URL: '" + urlToMatch + "'");
        }

        Stack<Object> valStack = new Stack<Object>();
        List<Map<Long,String>> toksClone = new ArrayList<Map<Long,String>>(toks); // shallow copy, we need to empty toks during eval

        while(true) {
            if (toksClone.isEmpty()) {
                break;
            }

            Map<Long, String> tok = toksClone.remove(0);

            // Control
            if (tok.containsKey(TPL_TOKEN_TYPE_CTL)) {

                String tokVal = (String) tok.get(TPL_TOKEN_TYPE_CTL);
                if (TPLog.LOG13.isLoggable()) {
                    TPLog.LOG13.d(LOG_TAG, "Got TPL_TOKEN_TYPE_CTL");
                }

                if (tokVal.equals(TPL_TOK_CTL_URL)) {

                    if (TPLog.LOG13.isLoggable()) {
                        TPLog.LOG13.d(LOG_TAG, "Got TPL_TOK_CTL_URL, will push: '" + urlToMatch + "'");
                    }
                    valStack.push(urlToMatch);

                } else if (tokVal.equals(TPL_TOK_CTL_MATCH)) {

                    if (TPLog.LOG13.isLoggable()) {
                        TPLog.LOG13.d(LOG_TAG, "Got TPL_TOK_CTL_MATCH");
                    }

                    String regexStr = (String)valStack.pop();
                    String urlStr = (String)valStack.pop();

                    if (TPLog.LOG13.isLoggable()) {
                        TPLog.LOG13.d(LOG_TAG, "MATCHing '" + urlStr + "' REGEX: '" + regexStr + "'");
                    }
                    Pattern pat = Pattern.compile(regexStr);
                    Matcher m = pat.matcher(urlStr);
                    Long isUrlMatched = m.find() ? Long.valueOf(1) : Long.valueOf(0);

                    if (TPLog.LOG13.isLoggable()) {
                        TPLog.LOG13.d(LOG_TAG, "MATCHED: " + isUrlMatched.toString());
                    }
                    valStack.push(isUrlMatched);

                } else if (tokVal.equals(TPL_TOK_CTL_AND) || tokVal.equals(TPL_TOK_CTL_OR)) {

                    boolean needAnd = tokVal.equals(TPL_TOK_CTL_AND);

                    if (TPLog.LOG13.isLoggable()) {
                        TPLog.LOG13.d(LOG_TAG, needAnd ? "Got AND" : "Got OR");
                    }

                    Number n1 = (Number)valStack.pop();
                    Number n2 = (Number)valStack.pop();

                    boolean val1 = n1.intValue() > 0 ? true : false;
                    boolean val2 = n2.intValue() > 0 ? true : false;

                    Long outcome;
                    if (needAnd) {
                        outcome = val1 && val2 ? Long.valueOf(1) : Long.valueOf(0);
                    } else {
                        outcome = val1 | val2 ? Long.valueOf(1) : Long.valueOf(0);
                    }
                    valStack.push(outcome);
                }

                // Data
            } else if (tok.containsKey(TPL_TOKEN_TYPE_DATA)) {

                String tokVal = (String) tok.get(TPL_TOKEN_TYPE_DATA);
                if (TPLog.LOG13.isLoggable()) {
                    TPLog.LOG13.d(LOG_TAG, "Got TPL_TOKEN_TYPE_DATA: '" + tokVal + "'");
                }
                valStack.push(tokVal);

                // should not come here
            } else {

                if (TPLog.LOG13.isLoggable()) {
                    TPLog.LOG13.d(LOG_TAG, "Internal error, unknown tag!");
                }

            }
        }

        if (toksClone.isEmpty()) {
            if (TPLog.LOG13.isLoggable()) {
                TPLog.LOG13.d(LOG_TAG, "Finished");
            }
        }

        if (valStack.size() != 1) {
            throw new IllegalArgumentException("some leftover tokens");
        }
        Object retObj = valStack.pop();
        if (!(retObj instanceof Number)) {
            throw new IllegalArgumentException("last token not Number");
        }

        return ((Number)retObj).intValue() > 0;

    }

}
