/*
 * Parses an XML login reply into a Response holding a User. parse flattens the document into a map
 * keyed by slash-joined element paths from the root, such as "you9/user/username", and
 * parseLoginResXml reads its fields from those keys. A state of "00" fills the User and derives a
 * birthday from the idcard value. Any other state copies only the code and message, and a missing
 * state gives code "04". Empty input returns null.
 */
package com.teltarix.sdk.formatter;

import android.text.TextUtils;

import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.utils.Log;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * Describe: 用户xml数据解析器实现类
 */
public class UserXmlFormatter extends Formatter<User> {
    /**
     * These keys are element paths built by parse, starting with the root element's name, so they
     * only match documents whose root is you9.
     */
    private static final String USERNAME = "you9/user/username";
    private static final String GENDAR   = "you9/user/gendar";
    private static final String USERKEY  = "you9/user/userKey";
    private static final String ID       = "you9/user/userID";
    private static final String NICKNAME = "you9/user/nickname";
    private static final String IDCARD   = "you9/user/idcard";
    private static final String VIPLEVEL = "you9/user/vipLevel";
    private static final String ISVIP    = "you9/user/isVIPUser";

    // you9消息节点
    private static final String STATE = "you9/state";
    private static final String DESC  = "you9/stateDesc";

    @Override
    public Response<User> format(String content) {
        return parseLoginResXml(content);
    }

    private Response<User> parseLoginResXml(String resultXML) {
        Response<User> response = new Response<User>();
        User user = new User();
        response.setObj(user);

        if (TextUtils.isEmpty(resultXML)) {
            response.setCode("408");
            response.setMsg("访问超时，请稍后尝试...");
            // For empty input the caller receives null, not the Response filled above.
            response = null;
        } else {
            Map<String, String> map = parse(resultXML);

            // A null map from a parse failure, or a missing state element, goes to the "04"
            // branch.
            if (map != null && map.get(STATE) != null) {
                if (!map.get(STATE).equals("00")) {
                    response.setCode(map.get(STATE));
                    response.setMsg(map.get(DESC));
                } else {
                    user.setUsername(map.get(USERNAME));
                    user.setGendar(map.get(GENDAR));
                    user.setUserKey(map.get(USERKEY));
                    user.setNickName(map.get(NICKNAME));
                    user.setVipLevel(map.get(VIPLEVEL));
                    user.setIsVipUser(map.get(ISVIP));

                    // For the birthday, an 18-character idcard uses characters 6–13 and a
                    // 15-character one prefixes "19" to characters 6–11. Any other non-blank value
                    // is stored as is, and a blank or absent one becomes "1990-01-01".
                    String idcard = map.get(IDCARD);
                    if (idcard!= null && idcard.trim().length() > 0) {

                        if (idcard.length() == 18) {
                            user.setBirthday(handleBirthday18(idcard));
                        } else if (idcard.length() == 15) {
                            user.setBirthday(handleBirthday15(idcard));
                        } else {
                            user.setBirthday(idcard);
                        }
                    } else {
                        user.setBirthday("1990-01-01");
                    }
                    // Passing through Long.parseLong normalises the id, e.g. "00123" becomes
                    // "123". A missing or non-numeric userID throws NumberFormatException, which
                    // this method does not catch.
                    user.setId(Long.parseLong(map.get(ID)) + "");
                    response.setCode(map.get(STATE));
                    response.setMsg(map.get(DESC));
                }
            } else {
                response.setCode("04");
                response.setMsg("出错了，请联系客服...");
            }

        }

        return response;
    }

    /**
     * 15位身份证捕获生日
     *
     * @return String
     */
    private static String handleBirthday15(String idcard) {
        // Example: characters 6–11 "850312" become "19850312", then "1985-03-12".
        String s = "19" + idcard.substring(6, 12);
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
    }

    /**
     * 18位身份证捕获生日
     *
     * @return String
     */
    private static String handleBirthday18(String idcard) {
        // Example: characters 6–13 "19850312" become "1985-03-12".
        String s = idcard.substring(6, 14);
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
    }

    private Map<String, String> parse(String xmlStr) {
        Map<String, String> map = null;
        if (TextUtils.isEmpty(xmlStr)) {
            return map;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止展开外部实体
            factory.setExpandEntityReferences(false);
            try {
                // Together with disabled entity expansion, forbidding DOCTYPE declarations stops
                // the parser from resolving external entities. A parser without this feature
                // throws ParserConfigurationException, which is ignored so parsing still goes
                // ahead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // 解析器不支持该特性
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
            Element root = db.parse(is).getDocumentElement();

            map = new HashMap<String, String>();
            parse(root.getNodeName(), root, map);

        } catch (Exception e) {
            // On failure the error is logged and the map is returned as is. It is null if the
            // builder or the parse step threw, and possibly partly filled if the exception came
            // during the walk.
            Log.e("moyoisdk", "根据xml字符串生成Element对象失败 : " + e);
        }
        return map;
    }

    /**
     * Recurses into any child that has more than one child node and stores the text content of the
     * rest under their path. A child element holding a single text node therefore becomes a leaf.
     * Whitespace text nodes are stored under "#text" paths, and a later node with the same path
     * overwrites an earlier one.
     */
    private void parse(String elementName, Element element, Map<String, String> map) {

        if (map == null) {
            map = new HashMap<String, String>();
        }
        NodeList rootItems = element.getChildNodes();

        for (int i = 0; i < rootItems.getLength(); i++) {
            String curElementName = elementName + "/" + rootItems.item(i).getNodeName();

            if (rootItems.item(i).getChildNodes().getLength() > 1) {
                parse(curElementName, (Element) rootItems.item(i), map);
            } else {
                map.put(curElementName, rootItems.item(i).getTextContent());
            }
        }
    }

}
