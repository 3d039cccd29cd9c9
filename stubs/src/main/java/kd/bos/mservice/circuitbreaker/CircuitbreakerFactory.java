// Stand-in for the platform's kd.bos.mservice.circuitbreaker.CircuitbreakerFactory: starts a guarded call; no breaker
// thresholds are configured here, so every call goes through.
package kd.bos.mservice.circuitbreaker;

import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {

	public static CircuitbreakerFactory get(String group, String type) {
		return new CircuitbreakerFactory();
	}

	public CircuitbreakerFactory withName(String name) {
		return this;
	}

	public Circuitbreaker begin() {
		return new Circuitbreaker();
	}
}
