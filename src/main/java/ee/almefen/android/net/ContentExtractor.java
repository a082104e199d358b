package ee.almefen.android.net;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class ContentExtractor {

	/**
	 * Reads the whole entity as UTF-8 text.
	 */
	public static String getASCII(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}
}
