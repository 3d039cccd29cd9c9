// Stand-in for the platform's MicroserviceAction: see StandinAction.
package kd.bos.openapi.standin;

import kd.bos.openapi.kcf.spi.MicroserviceAction;

public class StandinMicroserviceAction extends StandinAction implements MicroserviceAction {
}
