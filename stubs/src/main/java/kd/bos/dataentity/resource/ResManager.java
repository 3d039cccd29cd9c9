// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: returns the given text untranslated.
package kd.bos.dataentity.resource;

public class ResManager {
	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
