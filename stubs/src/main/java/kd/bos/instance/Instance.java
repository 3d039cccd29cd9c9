// Stand-in for the platform's kd.bos.instance.Instance: identifies this running instance.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
	private Instance() {
	}

	public static String getInstanceId() {
		String id = System.getProperty("kd.instance.id");
		return id != null ? id : ManagementFactory.getRuntimeMXBean().getName();
	}
}
