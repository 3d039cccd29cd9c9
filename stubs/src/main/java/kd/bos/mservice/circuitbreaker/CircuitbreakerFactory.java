// Stand-in for the platform's kd.bos.mservice.circuitbreaker.CircuitbreakerFactory: starts a guarded call by name.
package kd.bos.mservice.circuitbreaker;

import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {

	private final String group;
	private String name;

	private CircuitbreakerFactory(String group) {
		this.group = group;
	}

	public static CircuitbreakerFactory get(String group, String type) {
		return new CircuitbreakerFactory(group + "." + type);
	}

	public CircuitbreakerFactory withName(String name) {
		this.name = name;
		return this;
	}

	public Circuitbreaker begin() {
		return new Circuitbreaker(group + "." + name);
	}
}
