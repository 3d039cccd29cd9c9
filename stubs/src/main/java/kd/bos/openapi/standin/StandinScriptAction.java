// Stand-in for the platform's ScriptAction: see StandinAction.
package kd.bos.openapi.standin;

import kd.bos.openapi.kcf.spi.ScriptAction;

public class StandinScriptAction extends StandinAction implements ScriptAction {
}
