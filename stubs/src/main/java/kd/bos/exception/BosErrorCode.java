// Stand-in for the platform's kd.bos.exception.BosErrorCode: the platform error codes the module names.
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode apiIO = new ErrorCode("bos.apiIO", "API IO error: %s");
}
