/*
 * Wraps request data in an XML envelope and unwraps replies in the same shape. buildRequestXml
 * puts device and app details in a head element and the data map's JSON in a CDATA body. That JSON
 * is encrypted with DesUtils under a fresh random key, and the key is written into the head.
 * parseResponse reverses this: it reads the state code, message, key and server time from the
 * reply head. When a key is present, it decrypts the body with it before storing the JSON in a
 * BaseXmlModel.
 */
package com.drarono.cheguwen.utils.http;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.feedss.lib.util.LogUtil;
import com.google.gson.Gson;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.base.BaseXmlModel;
import com.drarono.cheguwen.utils.DesUtils;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlMessage {

	/**
	 * The service element comes from the "service" entry of data, and if that entry is missing the
	 * word null is written. The whole map, that entry included, is also serialised into the body.
	 */
	public static String buildRequestXml(Map<String, Object> data, String version) {

		// A new key is made on every call; it is written into the head and used for the body
		// below.
		String securitykey = DesUtils.randomString(24);

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0'?>");
		sb.append("<root>");
		sb.append("<head>");

		sb.append("<service>").append(data.get("service")).append("</service>");
		sb.append("<version>").append(version).append("</version>");
		sb.append("<securitykey>").append(securitykey).append("</securitykey>");
		sb.append("<deviceid>").append(Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID)).append("</deviceid>");
		sb.append("<devicedetail>").append(Build.BRAND).append(";").append(Build.MODEL).append(";").append(AppConfig.screenWidth).append("*").append(AppConfig.screenHeight).append("</devicedetail>");
		sb.append("<osversion>").append("ANDROID").append(Build.VERSION.SDK_INT).append("</osversion>");
		sb.append("<os>").append("ANDROID").append("</os>");
		sb.append("<appversion>").append(AppConfig.versionName).append("</appversion>");
		sb.append("<bundleidentifier>").append("com.drarono.cheguwen").append("</bundleidentifier>");
		sb.append("<hmc_deviceid>").append(AppConfig.deviceId).append("</hmc_deviceid>");

		sb.append("</head>");

		sb.append("<body><![CDATA[");

		String json = new Gson().toJson(data);

		try {
			String encodeJson = DesUtils.encrypt(json, securitykey);
			sb.append(encodeJson);
		} catch (Exception e) {
			e.printStackTrace();
			sb.append(json);
		}

		sb.append("]]></body>");
		sb.append("</root>");
		return sb.toString();
	}

	/**
	 * Never returns null and never throws. Any parse or decryption error is printed, and the model
	 * comes back holding only the fields set before the failure.
	 */
	public static BaseXmlModel parseResponse(InputStream is) {

		BaseXmlModel message = new BaseXmlModel();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// refuse DTDs so external entities are not resolved; ignored where unsupported
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(is));
			Element root = document.getDocumentElement();
			Log.i("Root Element", root.getTagName());

			NodeList headList = root.getElementsByTagName("head");

			String securitykey = "";

			// getElementsByTagName searches all descendants. If several head elements exist, the
			// last one's key and server time win.
			for (int i = 0; i < headList.getLength(); i++) {
				// 获取head节点
				Element headNode = (Element) headList.item(i);
				Log.i("Book Node", headNode.getTagName());

				// statecode is required: without it, the null dereference jumps to the catch and
				// the body is never read.
				Element rcodeNode = (Element) headNode.getElementsByTagName("statecode").item(0);
				message.setRcode(rcodeNode.getFirstChild().getNodeValue());
                Element rnode = (Element)headNode.getElementsByTagName("message").item(0);
                if(rnode != null) {
                    Node mnode = rnode.getFirstChild();
                    if(mnode != null) {
                    	// When the first child's value is null, as with a nested element, a fixed
                    	// fallback text is stored instead.
                    	message.setMessage(mnode.getNodeValue() != null ? mnode.getNodeValue() : "无提示");
                    }
                }
				NodeList keyList = headNode.getElementsByTagName("securitykey");
				if (keyList != null) {
					Element securitykeyNode = (Element) keyList.item(0);
					if (securitykeyNode != null) {
						securitykey = securitykeyNode.getFirstChild()
								.getNodeValue();
					}
				}

				keyList = headNode.getElementsByTagName("servertime");
				if (keyList != null) {
					Element timeKeyNode = (Element) keyList.item(0);
					if (timeKeyNode != null) {

						String token = timeKeyNode.getFirstChild()
								.getNodeValue();
						// Stored in the shared AppConfig.serverTime, overwriting the value from
						// the previous reply.
						AppConfig.serverTime = token;
					}
				}

			}

			// 获取body节点
			Element bodyNode = (Element) root.getElementsByTagName("body")
					.item(0);
			// An absent or empty securitykey means the body is plain JSON. Otherwise the body is
			// decrypted with that key, mirroring buildRequestXml.
			if (TextUtils.isEmpty(securitykey)) {
				String json = bodyNode.getFirstChild().getNodeValue();
				message.setJson(json);

			} else {
				String json = DesUtils.decrypt(bodyNode.getFirstChild()
						.getNodeValue(), securitykey);
				message.setJson(json);
				LogUtil.log(message.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

}
