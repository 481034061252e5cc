package bsh;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;

/**
 * Reads parsed BeanShell statements. It sits in the bsh package because the node classes it
 * reads are visible only there.
 */
public class ABshUtil {

	/**
	 * Reads a statement that is one call of a script method with only literal arguments, such as
	 * {@code name("{0}", "{1}")}.
	 *
	 * @return The script method that the interpreter would call and the argument values, or null
	 *         when the statement is anything else or no such method is defined.
	 */
	public static APair<BshMethod, Object[]> getCommand(SimpleNode node, Interpreter interpreter) {
		Node n = node;
		while (n instanceof BSHPrimaryExpression && n.jjtGetNumChildren() == 1) {
			n = n.jjtGetChild(0);
		}
		if (!(n instanceof BSHMethodInvocation) || n.jjtGetNumChildren() != 2) {
			return null;
		}
		Node nameNode = n.jjtGetChild(0);
		Node argsNode = n.jjtGetChild(1);
		if (!(nameNode instanceof BSHAmbiguousName) || !(argsNode instanceof BSHArguments)) {
			return null;
		}
		String name = ((BSHAmbiguousName) nameNode).text;
		if (name.indexOf('.') >= 0) {
			return null;
		}
		int argc = argsNode.jjtGetNumChildren();
		Object[] args = new Object[argc];
		Class<?>[] types = new Class<?>[argc];
		for (int i = 0; i < argc; i++) {
			Node a = argsNode.jjtGetChild(i);
			while (a instanceof BSHPrimaryExpression && a.jjtGetNumChildren() == 1) {
				a = a.jjtGetChild(0);
			}
			if (!(a instanceof BSHLiteral)) {
				return null;
			}
			Object v = ((BSHLiteral) a).value;
			args[i] = Primitive.unwrap(v);
			types[i] = args[i] == null ? null : v instanceof Primitive ? ((Primitive) v).getType() : args[i].getClass();
		}
		NameSpace ns = interpreter.getNameSpace();
		BshMethod method = null;
		try {
			method = ns.getMethod(name, types);
		} catch (UtilEvalError e) {
			ALog.logDebug(e, "Unable to look up script method '%s'.", name);
		}
		if (method == null) {
			// A loosely typed method matches by name and argument count.
			for (BshMethod m : ns.getMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == argc) {
					method = m;
					break;
				}
			}
		}
		if (method == null) {
			return null;
		}
		return new APair<>(method, args);
	}
}
