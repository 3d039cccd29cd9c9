// Stand-in for the platform's kd.bos.mservice.spi.circuitbreaker.Circuitbreaker: one guarded call, ended by close.
// The platform's breaker service is not rebuilt: no thresholds are configured here, so a call is never refused.
package kd.bos.mservice.spi.circuitbreaker;

public class Circuitbreaker implements AutoCloseable {

	@Override
	public void close() {
	}
}
