// Stand-in for the platform's OperationAction: see StandinAction.
package kd.bos.openapi.standin;

import kd.bos.openapi.kcf.spi.OperationAction;

public class StandinOperationAction extends StandinAction implements OperationAction {
}
