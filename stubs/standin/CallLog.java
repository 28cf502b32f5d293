/*
 * Stand-in support, not the product's code: the Java stand-ins under stubs/ record each call they are
 * given here, one line a call ("Class.method(arg, arg)"), in the same file as the native stand-ins
 * (STUB_CALL_LOG, default stub-calls.log), where a test and a person can read it.
 */
package standin;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class CallLog {
	private static final String FILE = System.getenv().getOrDefault("STUB_CALL_LOG", "stub-calls.log");

	private CallLog() {
	}

	public static synchronized void record(String className, String method, Object... args) {
		StringBuilder line = new StringBuilder(className).append('.').append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				line.append(", ");
			}
			Object arg = args[i];
			line.append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
		}
		line.append(")\n");
		try (OutputStream out = new FileOutputStream(FILE, true)) {
			out.write(line.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
