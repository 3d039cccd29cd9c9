// Stand-in for the platform's CustomAction: see StandinAction.
package kd.bos.openapi.standin;

import kd.bos.openapi.kcf.spi.CustomAction;

public class StandinCustomAction extends StandinAction implements CustomAction {
}
