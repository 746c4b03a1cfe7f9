/*
 * Checks the business API's XML envelope in both directions without a server. buildRequestXml's
 * output is parsed with the JDK DOM parser, and its body is decrypted with the key it carries.
 * Replies are built by hand, encrypted with DesUtils when a key is given, and fed to
 * parseResponse. The JSON helpers are then applied to the parsed body to show it can be used as
 * returned. buildQuery's form encoding is checked on its own.
 */
package com.drarono.cheguwen.utils.http;

import static org.junit.Assert.assertEquals;

import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.base.BaseXmlModel;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.utils.DesUtils;
import com.drarono.cheguwen.utils.JsonUtils;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** The request/reply envelope of the business API and the JSON helpers around it. */
@RunWith(RobolectricTestRunner.class)
public class XmlMessageTest {

    /**
     * Returns the text of the first element with this tag anywhere below root. It throws
     * NullPointerException when no such element exists.
     */
    private static String text(Element root, String tag) {
        return root.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    public void requestCarriesServiceVersionAndBodyEncryptedWithItsOwnKey() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("service", "app.orderlist");
        params.put("user_id", "7");
        String xml = XmlMessage.buildRequestXml(params, "3");

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("utf-8"))).getDocumentElement();
        assertEquals("app.orderlist", text(root, "service"));
        assertEquals("3", text(root, "version"));
        // The key travels inside the request. It must be 24 characters and must decrypt the body.
        String key = text(root, "securitykey");
        assertEquals(24, key.length());
        // Both sides are parsed as JSON, so key order and spacing do not affect the comparison.
        assertEquals(JsonParser.parseString("{\"service\":\"app.orderlist\",\"user_id\":\"7\"}"),
                JsonParser.parseString(DesUtils.decrypt(text(root, "body"), key)));
    }

    @Test
    public void replyIsDecryptedWithTheHeadKeyAndServerTimeKept() throws Exception {
        String key = DesUtils.randomString(24);
        String json = "{\"city_id\":\"1\",\"city_name\":\"北京\"}";
        String xml = "<?xml version='1.0'?><root><head><statecode>0</statecode><message>ok</message>"
                + "<securitykey>" + key + "</securitykey><servertime>2016-05-01 10:00:00</servertime></head>"
                + "<body><![CDATA[" + DesUtils.encrypt(json, key) + "]]></body></root>";

        // Besides building the model, parseResponse stores servertime in the static
        // AppConfig.serverTime, which is checked below.
        BaseXmlModel model = XmlMessage.parseResponse(new ByteArrayInputStream(xml.getBytes("utf-8")));

        assertEquals(0, model.getRcode());
        assertEquals("ok", model.getMessage());
        // getJson returns the decrypted plain JSON, not the encrypted text.
        assertEquals(json, model.getJson());
        assertEquals("2016-05-01 10:00:00", AppConfig.serverTime);
        assertEquals("北京", JsonUtils.fromJson(model.getJson(), City.class).getCity_name());
    }

    @Test
    public void replyWithoutKeyKeepsPlainBodyAndErrorCode() throws Exception {
        // With no securitykey in the head, the body is kept as sent. The CDATA ends "]]]>", where
        // the first ] closes the JSON array.
        String xml = "<root><head><statecode>-300</statecode><message>banned</message></head>"
                + "<body><![CDATA[[{\"city_id\":\"2\"}]]]></body></root>";

        BaseXmlModel model = XmlMessage.parseResponse(new ByteArrayInputStream(xml.getBytes("utf-8")));

        assertEquals(-300, model.getRcode());
        assertEquals("banned", model.getMessage());
        List<City> cities = JsonUtils.fromJsonWithType(model.getJson(), new TypeToken<List<City>>() {
        });
        assertEquals("2", cities.get(0).getCity_id());
    }

    @Test
    public void formQueryEncodesKeysAndValuesAndEmptiesNulls() {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("grant_type", "password");
        args.put("scope", "bio notes");
        args.put("name", "车 顾问");
        args.put("pwd", null);
        // Spaces become + and UTF-8 bytes are percent-encoded, as form encoding does. A null value
        // leaves an empty value after =.
        assertEquals("grant_type=password&scope=bio+notes&name=%E8%BD%A6+%E9%A1%BE%E9%97%AE&pwd=",
                JsonUtils.buildQuery(args));
        // A null map gives an empty string rather than throwing.
        assertEquals("", JsonUtils.buildQuery(null));
    }
}
