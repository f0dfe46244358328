package com.fenvedex.jdo;

import com.fenvedex.PersistenceContext;
import com.fenvedex.Logger;
import com.fenvedex.NamedValue;
import com.fenvedex.TokenStream;
import com.fenvedex.TypeUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * The compiled form of a QueryImpl, run in memory over the candidates of the PersistenceContext runtime.
 * <p>
 * Stands in for com.fenvedex.Context, the store's own query compiler, whose condition nodes
 * (QueryParser, Condition, BinaryOperation, ...) are typed by the page store's type registry
 * (ClassMetaBase, ClassInfoRegistry), which does not build over the PersistenceContext runtime. The clauses are
 * read from TokenStream's tokens by QueryParser's grammar and precedence, declarations and names
 * are resolved as Context resolves them, operand types are checked by the nodes' rules (type codes
 * of TypeCodes, 13 an object, 14 null), and the filter is evaluated against each candidate object,
 * with the messages and exceptions Context throws.
 */
public final class CompiledQuery {

	/** An operand that cannot be evaluated (a field or call on null, a failed cast). */
	private static final Object UNSAT = new Object();

	private final TokenStream tokens = new TokenStream();
	private final Class candidateClass;
	private final boolean subclasses;
	private final Collection candidateCollection;
	private final ClassLoader loader;
	private final ArrayList importedPackages = new ArrayList();
	private HashMap importedClasses;
	private final ArrayList paramNames = new ArrayList();
	private final ArrayList paramTypes = new ArrayList();
	private final ArrayList varNames = new ArrayList();
	private final ArrayList varTypes = new ArrayList();
	private Node filter;
	private final ArrayList orderings = new ArrayList();
	private final ArrayList descending = new ArrayList();

	private CompiledQuery(QueryImpl query) {
		candidateClass = query.getCandidateClass();
		subclasses = query.hasSubclasses();
		Object candidates = query.getCandidates();
		candidateCollection = (candidates instanceof Collection) ? (Collection) candidates : null;
		loader = (candidateClass != null && candidateClass.getClassLoader() != null) ? candidateClass.getClassLoader()
				: CompiledQuery.class.getClassLoader();
	}

	/** Parses and checks all clauses of a query (Context.compile). */
	public static CompiledQuery compile(QueryImpl query) {
		CompiledQuery q = new CompiledQuery(query);
		q.compileClauses(query);
		return q;
	}

	private void compileClauses(QueryImpl query) {
		String name = query.getCandidateClassName();
		if (name != null && name.lastIndexOf('.') > 0)
			importedPackages.add(name.substring(0, name.lastIndexOf('.') + 1));
		String key;
		if ((key = query.getImports()) != null)
			parseImports(key);
		if ((key = query.getParameters()) != null)
			parseParameters(key);
		if ((key = query.getVariables()) != null)
			parseVariables(key);
		if (candidateClass == null)
			return;
		if ((key = query.getFilter()) != null && key.trim().length() != 0) {
			tokens.setInput(key, "filter");
			filter = parseExpression();
			NamedValue token = tokens.nextToken(false);
			if (token != null)
				throwUnexpectedToken(token, "filter");
			if (filter.code() != 12)
				reportError(filter, "filter", "Query filter is not a boolean expression");
		}
		if ((key = query.getOrdering()) != null && key.trim().length() != 0) {
			tokens.setInput(key, "ordering");
			parseOrdering();
		}
	}

	// ------------------------------------------------------------ declarations

	private void parseParameters(String text) {
		tokens.setInput(text, "parameters");
		if (tokens.nextToken(false) == null)
			return;
		for (;;) {
			Class type = parseType("parameters");
			String name = parseIdentifierName("parameters");
			while (tokens.accept(21) != null) {
				if (tokens.accept(22) == null)
					throwUnexpectedToken(null, "parameters");
				type = Array.newInstance(type, 0).getClass();
			}
			paramNames.add(name);
			paramTypes.add(type);
			NamedValue token = tokens.nextToken(true);
			if (token == null)
				break;
			if (token.type != 23)
				throwUnexpectedToken(token, "parameters");
			if (tokens.nextToken(false) == null)
				break;
		}
	}

	/** "int a, b[]; String s": each name of a group may add its own brackets (Context.parseVariables). */
	private void parseVariables(String text) {
		tokens.setInput(text, "variables");
		if (tokens.nextToken(false) == null)
			return;
		do {
			Class type = parseType("variables");
			do {
				String name = parseIdentifierName("variables");
				Class vt = type;
				while (tokens.accept(21) != null) {
					if (tokens.accept(22) == null)
						throwUnexpectedToken(null, "variables");
					vt = Array.newInstance(vt, 0).getClass();
				}
				// a variable ranges over the extent of its class
				if (!javax.jdo.spi.PersistenceCapable.class.isAssignableFrom(vt))
					throw new QueryParsingException("Invalid variable type '" + vt.getName() + "' (no extent support)",
							-1, "FROM");
				varNames.add(name);
				varTypes.add(vt);
			} while (tokens.accept(23) != null);
			NamedValue token = tokens.nextToken(true);
			if (token != null && token.type != 25)
				throwUnexpectedToken(token, "variables");
		} while (tokens.nextToken(false) != null);
	}

	private Class parseType(String section) {
		StringBuffer buffer = new StringBuffer();
		do {
			NamedValue token = tokens.nextToken(true);
			if (token == null || token.type != 26)
				throwUnexpectedToken(token, section);
			if (buffer.length() != 0)
				buffer.append('.');
			buffer.append(token.name);
		} while (tokens.accept(24) != null);
		int dimension = 0;
		while (tokens.accept(21) != null) {
			if (tokens.accept(22) == null)
				throwUnexpectedToken(null, section);
			++dimension;
		}
		String name = buffer.toString();
		Class type = resolveType(name);
		if (type == null)
			throw new QueryParsingException("Unknown type '" + name + "'", -1, section);
		while (dimension-- > 0)
			type = Array.newInstance(type, 0).getClass();
		return type;
	}

	private String parseIdentifierName(String section) {
		NamedValue token = tokens.nextToken(true);
		if (token == null || token.type != 26)
			throwUnexpectedToken(token, section);
		if ("this".equals(token.name) || paramNames.contains(token.name) || varNames.contains(token.name))
			throwUnexpectedToken(token, section);
		return token.name;
	}

	private void parseImports(String text) {
		tokens.setInput(text, "imports");
		if (tokens.nextToken(false) == null)
			return;
		do {
			StringBuffer ref = new StringBuffer();
			NamedValue token = tokens.nextToken(true);
			if (token == null || !"import".equals(token.name))
				throwUnexpectedToken(token, "imports");
			for (;;) {
				if ((token = tokens.nextToken(true)) == null || token.type != 26)
					throwUnexpectedToken(token, "imports");
				ref.append(token.name);
				if (tokens.accept(24) == null)
					break;
				if (tokens.accept(12) == null) {
					ref.append('.');
					continue;
				}
				ref.append('.');
				if (!importedPackages.contains(ref.toString()))
					importedPackages.add(ref.toString());
				ref = null;
				break;
			}
			if (ref != null)
				registerImport(ref.toString());
			if ((token = tokens.nextToken(true)) == null)
				break;
			if (token.type != 25)
				throwUnexpectedToken(token, "imports");
		} while (tokens.nextToken(false) != null);
	}

	private void registerImport(String name) {
		int offset = name.lastIndexOf('.');
		if (offset < 0)
			return;
		if (importedClasses == null)
			importedClasses = new HashMap();
		String simple = name.substring(offset + 1);
		String previous = (String) importedClasses.get(simple);
		if (previous != null)
			throw Logger.newUserException("ambiguous class import: '" + name + "' and '" + previous + "'");
		importedClasses.put(simple, name);
	}

	/** java.lang first, then the class imports, then the imported packages, then the full name. */
	private Class resolveType(String name) {
		int code = TypeUtil.forName(name, false);
		if (code != 0)
			return primitive(code);
		if (name.indexOf('.') < 0) {
			Class type = findClass("java.lang." + name);
			if (type != null)
				return type;
			if (importedClasses != null && importedClasses.get(name) != null)
				return findClass((String) importedClasses.get(name));
			for (int i = importedPackages.size(); i-- > 0;) {
				Class found = findClass(importedPackages.get(i) + name);
				if (found != null) {
					if (type != null)
						throw Logger.newUserException("ambiguous name: '" + type.getName() + "' and '" + found.getName() + "'");
					type = found;
				}
			}
			if (type != null)
				return type;
		}
		return findClass(name);
	}

	private Class findClass(String name) {
		try {
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	private static Class primitive(int code) {
		switch (code) {
		case 1: return Byte.TYPE;
		case 2: return Character.TYPE;
		case 3: return Short.TYPE;
		case 4: return Integer.TYPE;
		case 5: return Long.TYPE;
		case 6: return Float.TYPE;
		case 7: return Double.TYPE;
		case 12: return Boolean.TYPE;
		case 8: return BigInteger.class;
		case 9: return BigDecimal.class;
		case 10: return String.class;
		case 11: return Date.class;
		default: return Object.class;
		}
	}

	/** The value type code of a class: TypeCodes' 1 to 12, or 13 for any other object. */
	static int typeCode(Class cls) {
		if (cls == null)
			return 14;
		int code = TypeUtil.forName(cls.getName(), true);
		return (code == 0) ? 13 : code;
	}

	// ------------------------------------------------------------ filter (QueryParser's grammar)

	private static final int[][] LEVELS = { { 1 }, { 2 }, { 4 }, { 5 }, { 6, 7 }, { 8, 9, 10, 11 }, { 15, 16 },
			{ 12, 13, 14 } };

	private Node parseExpression() {
		return parseLevel(0);
	}

	private Node parseLevel(int level) {
		if (level == LEVELS.length)
			return parseTerm();
		Node left = parseLevel(level + 1);
		NamedValue token;
		while ((token = tokens.acceptAny(LEVELS[level])) != null) {
			Node right = parseLevel(level + 1);
			// "|" and "&" are read as "||" and "&&"
			int kind = (token.type == 4) ? 1 : (token.type == 5) ? 2 : token.type;
			left = binary(kind, token, left, right);
		}
		return left;
	}

	private Node parseTerm() {
		NamedValue token = tokens.acceptAny(new int[] { 15, 16, 17, 18 });
		if (token != null)
			return unary(token, parseTerm());
		token = tokens.accept(28);
		if (token != null) {
			NamedValue lookAhead = tokens.nextToken(false);
			if (isTypeName(token, lookAhead))
				return cast(token, parseTerm());
			Node node = path(token.name, token.length);
			return parseCalls(node);
		}
		return parseFilter();
	}

	private static boolean isTypeName(NamedValue name, NamedValue next) {
		if (TypeUtil.forName(name.name, false) != 0)
			return true;
		if (next == null)
			return false;
		switch (next.type) {
		case 19:
		case 26:
		case 27:
		case 28:
			return true;
		default:
			return false;
		}
	}

	private Node parseFilter() {
		NamedValue token = tokens.nextToken(true);
		if (token == null)
			throwUnexpectedToken(null, "filter");
		if (token.type == 27)
			return new Literal(token);
		if (token.type == 26) {
			if (!token.name.equals("this") && startsCall()) {
				Node call = call(new This(token.length), token);
				return parseCalls(call);
			}
			return parseCalls(identifier(token.name, token.length));
		}
		if (token.type == 19) {
			Node node = parseExpression();
			NamedValue end = tokens.nextToken(true);
			if (end != null && end.type != 20)
				throwUnexpectedToken(end, "filter");
			return parseCalls(node);
		}
		throwUnexpectedToken(token, "filter");
		return null;
	}

	private boolean startsCall() {
		NamedValue next = tokens.nextToken(false);
		return next != null && (next.type == 19 || next.type == 28);
	}

	/** ".name" and ".name(...)" after an operand. */
	private Node parseCalls(Node node) {
		while (tokens.accept(24) != null) {
			NamedValue token = tokens.nextToken(true);
			if (token == null || token.type != 26)
				throwUnexpectedToken(token, "filter");
			node = startsCall() ? call(node, token) : field(node, token.name, token.length);
		}
		return node;
	}

	/** The arguments after a method name: "( )", "(a, b)", or a single "(a.b)". */
	private Node call(Node target, NamedValue name) {
		ArrayList args = new ArrayList();
		NamedValue token = tokens.accept(28);
		if (token != null) {
			args.add(path(token.name, token.length));
		} else {
			tokens.accept(19);
			if (tokens.accept(20) == null) {
				for (;;) {
					args.add(parseExpression());
					token = tokens.nextToken(true);
					if (token != null && token.type == 20)
						break;
					if (token == null || token.type != 23)
						throwUnexpectedToken(token, "filter");
				}
			}
		}
		return new Call(target, name, (Node[]) args.toArray(new Node[args.size()]));
	}

	/** "a.b.c" as field c of field b of the identifier a. */
	private Node path(String name, int position) {
		String[] parts = name.split("\\.");
		Node node = identifier(parts[0], position);
		for (int i = 1; i < parts.length; i++)
			node = field(node, parts[i], position);
		return node;
	}

	/** "this", a parameter, a field of the candidate class, or a class (Context.resolveIdentifier). */
	private Node identifier(String name, int position) {
		if ("this".equals(name))
			return new This(position);
		int index = varNames.indexOf(name);
		if (index >= 0)
			return new Var(index, (Class) varTypes.get(index), position);
		index = paramNames.indexOf(name);
		if (index >= 0)
			return new Param(index, (Class) paramTypes.get(index), position);
		if (findField(candidateClass, name) != null)
			return field(new This(position), name, position);
		Class type = resolveType(name);
		if (type != null)
			return new ClassRef(type, position);
		throw new QueryUnresolvedException("Unknown identifier '" + name + "'", position, "filter", name, null);
	}

	private Node field(Node target, String name, int position) {
		Class owner = (target instanceof ClassRef) ? ((ClassRef) target).cls : target.type;
		if (owner.isArray() && "length".equals(name))
			return new FieldGet(target, null, Integer.TYPE, position);
		Field f = findField(owner, name);
		if (f == null)
			throw new QueryUnresolvedException("'" + name + "' is not a field in class '" + owner.getName() + "'",
					position, "filter", name, owner);
		try {
			f.setAccessible(true);
		} catch (RuntimeException e) {
			// a public field of a closed module stays readable as it is
		}
		return new FieldGet(target, f, f.getType(), position);
	}

	/** The field declared in the class or a superclass (FieldReference.findField). */
	static Field findField(Class c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private Node unary(NamedValue token, Node child) {
		int code = child.code();
		int kind = token.type;
		boolean ok = (code == 12) ? kind == 17 : (code >= 4 && code <= 7 && kind != 17);
		if (!ok)
			operandError(token, child, null);
		return new Unary(token, child);
	}

	private Node cast(NamedValue token, Node child) {
		Class type = resolveType(token.name);
		if (type == null)
			throw new QueryUnresolvedException("Unknown identifier '" + token.name + "'", token.length, "filter",
					token.name, null);
		Class from = child.type;
		if (from != null && !box(type).isAssignableFrom(box(from)) && !box(from).isAssignableFrom(box(type))
				&& !(numeric(typeCode(type)) && numeric(typeCode(from))))
			throw new QueryParsingException("Invalid casting '" + from.getName() + "' to '" + token.name + "'",
					token.length, "filter");
		return new Cast(token, type, child);
	}

	private Node binary(int kind, NamedValue token, Node left, Node right) {
		int a = left.code(), b = right.code();
		if (kind == 1 || kind == 2) {
			// both operands of a logical operator must be boolean
			if (a != 12 || b != 12)
				operandError(token, left, right);
			return new Logical(kind, token, left, right);
		}
		if (kind >= 6 && kind <= 11) {
			checkTypeCompatibility(kind, token, left, right);
			return new Compare(kind, token, left, right);
		}
		int merged = mergeTypeCode(a, b);
		if (merged < 0 && !(kind == 15 && a == 10 && b == 10))
			operandError(token, left, right);
		return new Arithmetic(kind, token, left, right, merged < 0 ? String.class : primitive(merged));
	}

	/** BinaryOperation's rules for comparable operands. */
	private void checkTypeCompatibility(int kind, NamedValue token, Node left, Node right) {
		int a = left.code(), b = right.code();
		if (kind == 6 || kind == 7) {
			if (a == 14) {
				if (b <= 7)
					operandError(token, left, right);
			} else if (b == 14) {
				if (a <= 7)
					operandError(token, left, right);
			} else if (a != b) {
				if (mergeTypeCode(a, b) < 0)
					operandError(token, left, right);
			} else if (a == 13) {
				if (!left.type.isAssignableFrom(right.type) && !right.type.isAssignableFrom(left.type))
					operandError(token, left, right);
			}
		} else if (a == b) {
			if (a >= 12)
				operandError(token, left, right);
		} else if (mergeTypeCode(a, b) < 0) {
			operandError(token, left, right);
		}
	}

	/** BinaryNode.mergeTypeCode: the larger code, -1 past the numbers. */
	static int mergeTypeCode(int leftCode, int rightCode) {
		int resultCode = Math.max(leftCode, rightCode);
		if (resultCode >= 10)
			return -1;
		if (resultCode == 8 && (leftCode == 6 || leftCode == 7 || rightCode == 6 || rightCode == 7))
			resultCode = 9;
		return resultCode;
	}

	private static boolean numeric(int code) {
		return code >= 1 && code <= 9;
	}

	private static void operandError(NamedValue token, Node left, Node right) {
		String msg = "Operand cannot be applied to '" + typeName(left) + "'";
		if (right != null)
			msg += " and '" + typeName(right) + "'";
		throw new QueryParsingException(msg, token.length, "filter");
	}

	private static String typeName(Node node) {
		return (node.type == null) ? "null" : node.type.getName();
	}

	private static void reportError(Node node, String section, String message) {
		throw new QueryParsingException(message, node.position, section);
	}

	static void throwUnexpectedToken(NamedValue token, String section) {
		String message = (token != null) ? "Unexpected '" + token.name + "'" : "Unexpected end";
		throw new QueryParsingException(message, (token != null) ? token.length : -1, section);
	}

	// ------------------------------------------------------------ ordering

	private void parseOrdering() {
		for (;;) {
			Node expr = parseExpression();
			if (expr.code() >= 12)
				reportError(expr, "ordering", "Unsupported order type");
			boolean desc = false;
			NamedValue token = tokens.nextToken(true);
			if (token != null) {
				if ("ascending".equalsIgnoreCase(token.name)) {
					token = tokens.nextToken(true);
				} else if ("descending".equalsIgnoreCase(token.name)) {
					desc = true;
					token = tokens.nextToken(true);
				}
			}
			orderings.add(expr);
			descending.add(Boolean.valueOf(desc));
			if (token == null)
				return;
			if (token.type != 23)
				throwUnexpectedToken(token, "ordering");
		}
	}

	// ------------------------------------------------------------ execution

	/** Binds the parameter values (null, Object[] in declaration order, or a Map by name) and runs. */
	public Collection execute(PMImpl pm, Object values) {
		Object[] params = bindParameterValues(values);
		if (candidateClass == null)
			return Collections.EMPTY_LIST;
		Iterator candidates;
		if (candidateCollection != null)
			candidates = candidateCollection.iterator();
		else
			candidates = pm.getExtent(candidateClass, subclasses).iterator();
		// each variable's objects, read once: the filter runs in nested loops over them
		List[] ranges = new List[varNames.size()];
		for (int i = 0; i < ranges.length; i++) {
			ranges[i] = new ArrayList();
			for (Iterator j = pm.getExtent((Class) varTypes.get(i), true).iterator(); j.hasNext();)
				ranges[i].add(j.next());
		}
		final ArrayList result = new ArrayList();
		final ArrayList keys = new ArrayList();
		while (candidates.hasNext()) {
			Object candidate = candidates.next();
			if (!candidateClass.isInstance(candidate))
				continue;
			Env env = new Env(candidate, params, ranges.length);
			if (filter != null && !satisfies(env, ranges, 0))
				continue;
			result.add(candidate);
			if (!orderings.isEmpty()) {
				Object[] key = new Object[orderings.size()];
				for (int i = 0; i < key.length; i++) {
					Object v = ((Node) orderings.get(i)).eval(env);
					key[i] = (v == UNSAT) ? null : v;
				}
				keys.add(key);
			}
		}
		if (orderings.isEmpty())
			return Collections.unmodifiableList(result);
		Integer[] order = new Integer[result.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = Integer.valueOf(i);
		java.util.Arrays.sort(order, new Comparator() {
			public int compare(Object o1, Object o2) {
				Object[] k1 = (Object[]) keys.get(((Integer) o1).intValue());
				Object[] k2 = (Object[]) keys.get(((Integer) o2).intValue());
				for (int i = 0; i < k1.length; i++) {
					int c = compareValues(k1[i], k2[i]);
					if (c != 0)
						return ((Boolean) descending.get(i)).booleanValue() ? -c : c;
				}
				return 0;
			}
		});
		List sorted = new ArrayList(order.length);
		for (int i = 0; i < order.length; i++)
			sorted.add(result.get(order[i].intValue()));
		return Collections.unmodifiableList(sorted);
	}

	/** True when the filter holds for some values of the variables from index on. */
	private boolean satisfies(Env env, List[] ranges, int index) {
		if (index == ranges.length)
			return isTrue(filter.eval(env));
		for (Iterator i = ranges[index].iterator(); i.hasNext();) {
			env.vars[index] = i.next();
			if (satisfies(env, ranges, index + 1))
				return true;
		}
		return false;
	}

	private Object[] bindParameterValues(Object values) {
		int expected = paramNames.size();
		Object[] params = new Object[expected];
		if (values == null) {
			checkParameterCount(0);
		} else if (values instanceof Object[]) {
			Object[] array = (Object[]) values;
			checkParameterCount(array.length);
			for (int i = 0; i < expected; i++)
				params[i] = bindValue(i, array[i]);
		} else {
			Map map = (Map) values;
			checkParameterCount(map.size());
			for (int i = 0; i < expected; i++)
				params[i] = bindValue(i, map.get(paramNames.get(i)));
		}
		return params;
	}

	private void checkParameterCount(int count) {
		int expected = paramNames.size();
		if (count != expected)
			throw Logger.newUserException((count < expected) ? "Too few parameter values for query execution"
					: "Too many parameter values for query execution");
	}

	private Object bindValue(int index, Object value) {
		Class type = (Class) paramTypes.get(index);
		if (value == null ? type.isPrimitive() : !box(type).isInstance(value))
			throw Logger.newUserException("Bad value for query parameter '" + paramNames.get(index) + "'");
		return value;
	}

	private static boolean isTrue(Object v) {
		return v instanceof Boolean && ((Boolean) v).booleanValue();
	}

	static Class box(Class c) {
		if (c == null || !c.isPrimitive())
			return c;
		if (c == Integer.TYPE) return Integer.class;
		if (c == Long.TYPE) return Long.class;
		if (c == Boolean.TYPE) return Boolean.class;
		if (c == Double.TYPE) return Double.class;
		if (c == Float.TYPE) return Float.class;
		if (c == Short.TYPE) return Short.class;
		if (c == Byte.TYPE) return Byte.class;
		if (c == Character.TYPE) return Character.class;
		return Void.class;
	}

	/** Field2.evalCompare's order: numbers by value, strings, dates, booleans; null first. */
	static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		if (isNumber(a) && isNumber(b))
			return toDecimal(a).compareTo(toDecimal(b));
		if (a instanceof Boolean && b instanceof Boolean)
			return (((Boolean) a).booleanValue() ? 1 : 0) - (((Boolean) b).booleanValue() ? 1 : 0);
		if ((a instanceof String || a instanceof Character) && (b instanceof String || b instanceof Character))
			return a.toString().compareTo(b.toString());
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return 0;
	}

	private static boolean isNumber(Object o) {
		return o instanceof Number || o instanceof Character;
	}

	private static BigDecimal toDecimal(Object o) {
		if (o instanceof Character)
			return BigDecimal.valueOf(((Character) o).charValue());
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		if (o instanceof BigInteger)
			return new BigDecimal((BigInteger) o);
		if (o instanceof Double || o instanceof Float)
			return new BigDecimal(((Number) o).doubleValue());
		return BigDecimal.valueOf(((Number) o).longValue());
	}

	// ------------------------------------------------------------ nodes

	private static final class Env {
		final Object candidate;
		final Object[] params;
		final Object[] vars;

		Env(Object candidate, Object[] params, int variables) {
			this.candidate = candidate;
			this.params = params;
			this.vars = new Object[variables];
		}
	}

	private abstract static class Node {
		final Class type;
		final int position;

		Node(Class type, int position) {
			this.type = type;
			this.position = position;
		}

		int code() {
			return typeCode(type);
		}

		abstract Object eval(Env env);
	}

	private static final class Literal extends Node {
		private final Object value;

		Literal(NamedValue token) {
			super(token.value == null ? null : unbox(token.value.getClass()), token.length);
			this.value = token.value;
		}

		private static Class unbox(Class c) {
			return (c == Integer.class) ? Integer.TYPE : (c == Long.class) ? Long.TYPE : (c == Double.class) ? Double.TYPE
					: (c == Float.class) ? Float.TYPE : (c == Boolean.class) ? Boolean.TYPE
					: (c == Character.class) ? Character.TYPE : c;
		}

		Object eval(Env env) {
			return value;
		}
	}

	private final class This extends Node {
		This(int position) {
			super(candidateClass, position);
		}

		Object eval(Env env) {
			return env.candidate;
		}
	}

	private static final class Param extends Node {
		private final int index;

		Param(int index, Class type, int position) {
			super(type, position);
			this.index = index;
		}

		Object eval(Env env) {
			return env.params[index];
		}
	}

	private static final class Var extends Node {
		private final int index;

		Var(int index, Class type, int position) {
			super(type, position);
			this.index = index;
		}

		Object eval(Env env) {
			return env.vars[index];
		}
	}

	private static final class ClassRef extends Node {
		final Class cls;

		ClassRef(Class cls, int position) {
			super(cls, position);
			this.cls = cls;
		}

		Object eval(Env env) {
			return null;
		}
	}

	/** A field of the target's object (a static field of a class), loaded through the store first. */
	private static final class FieldGet extends Node {
		private final Node target;
		private final Field field;

		FieldGet(Node target, Field field, Class type, int position) {
			super(type, position);
			this.target = target;
			this.field = field;
		}

		Object eval(Env env) {
			boolean isStatic = field != null && java.lang.reflect.Modifier.isStatic(field.getModifiers());
			Object o = isStatic ? null : target.eval(env);
			if (!isStatic && (o == null || o == UNSAT))
				return UNSAT;
			if (field == null)
				return Integer.valueOf(Array.getLength(o));
			try {
				if (o != null)
					PersistenceContext.verifyField(o, -1);
				return field.get(o);
			} catch (IllegalAccessException e) {
				throw Logger.newInternalException(e);
			}
		}
	}

	/** A method of the target's static type, found by name and argument count (FieldReferenceCopy). */
	private static final class Call extends Node {
		private final Node target;
		private final Node[] args;
		private final Method method;

		Call(Node target, NamedValue name, Node[] args) {
			this(target, args, findMethod(target, name, args));
		}

		private Call(Node target, Node[] args, Method method) {
			super(method.getReturnType(), target.position);
			this.target = target;
			this.args = args;
			this.method = method;
		}

		private static Method findMethod(Node target, NamedValue name, Node[] args) {
			Class cls = target.type;
			if (cls == null)
				throw new QueryParsingException("Method '" + name.name + "' cannot be called here", name.length, "filter");
			int count = args.length;
			// of overloads with as many parameters, the first that takes the arguments' types
			Method[] methods = cls.getMethods();
			Method first = null;
			for (int i = 0; i < methods.length; i++)
				if (methods[i].getName().equals(name.name) && methods[i].getParameterTypes().length == count) {
					if (accepts(methods[i].getParameterTypes(), args))
						return methods[i];
					if (first == null)
						first = methods[i];
				}
			if (first != null)
				return first;
			for (Class c = cls; c != null; c = c.getSuperclass()) {
				methods = c.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++)
					if (methods[i].getName().equals(name.name) && methods[i].getParameterTypes().length == count) {
						methods[i].setAccessible(true);
						return methods[i];
					}
			}
			throw new QueryUnresolvedException("'" + name.name + "' is not a method of class '" + cls.getName() + "'",
					name.length, "filter", name.name, cls);
		}

		private static boolean accepts(Class[] types, Node[] args) {
			for (int i = 0; i < types.length; i++)
				if (args[i].type != null && !box(types[i]).isAssignableFrom(box(args[i].type)))
					return false;
			return true;
		}

		Object eval(Env env) {
			Object o = target.eval(env);
			if (o == null || o == UNSAT)
				return UNSAT;
			Object[] values = new Object[args.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = args[i].eval(env);
				if (values[i] == UNSAT)
					return UNSAT;
			}
			try {
				return method.invoke(o, values);
			} catch (IllegalAccessException e) {
				throw Logger.newInternalException(e);
			} catch (IllegalArgumentException e) {
				return UNSAT;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw Logger.newInternalException(cause);
			}
		}
	}

	/** "(Type) x": an object of another class makes the operand fail. */
	private static final class Cast extends Node {
		private final Node child;

		Cast(NamedValue token, Class type, Node child) {
			super(type, token.length);
			this.child = child;
		}

		Object eval(Env env) {
			Object o = child.eval(env);
			if (o == null || o == UNSAT)
				return o;
			if (type.isPrimitive() && isNumber(o))
				return convert(toDecimal(o), typeCode(type));
			return box(type).isInstance(o) ? o : UNSAT;
		}
	}

	private static final class Unary extends Node {
		private final int kind;
		private final Node child;

		Unary(NamedValue token, Node child) {
			super(child.type, token.length);
			this.kind = token.type;
			this.child = child;
		}

		Object eval(Env env) {
			Object v = child.eval(env);
			if (v == UNSAT || v == null)
				return UNSAT;
			switch (kind) {
			case 17:
				return ((Boolean) v).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
			case 16:
				return convert(toDecimal(v).negate(), code());
			case 18:
				return convert(BigDecimal.valueOf(~toDecimal(v).longValue()), code());
			default:
				return v;
			}
		}
	}

	private static final class Logical extends Node {
		private final int kind;
		private final Node left, right;

		Logical(int kind, NamedValue token, Node left, Node right) {
			super(Boolean.TYPE, token.length);
			this.kind = kind;
			this.left = left;
			this.right = right;
		}

		Object eval(Env env) {
			boolean a = isTrue(left.eval(env));
			if (kind == 1 ? a : !a)
				return Boolean.valueOf(a);
			return Boolean.valueOf(isTrue(right.eval(env)));
		}
	}

	private static final class Compare extends Node {
		private final int kind;
		private final Node left, right;
		private final boolean identity;

		Compare(int kind, NamedValue token, Node left, Node right) {
			super(Boolean.TYPE, token.length);
			this.kind = kind;
			this.left = left;
			this.right = right;
			// persistent objects and java.lang.Object operands compare by identity (Field2.createForField)
			identity = isIdentityType(left.type) || isIdentityType(right.type);
		}

		private static boolean isIdentityType(Class c) {
			return c == Object.class || (c != null && javax.jdo.spi.PersistenceCapable.class.isAssignableFrom(c));
		}

		Object eval(Env env) {
			Object a = left.eval(env), b = right.eval(env);
			if (a == UNSAT || b == UNSAT)
				return UNSAT;
			int c;
			if (a == null || b == null || (identity && (kind == 6 || kind == 7)))
				return Boolean.valueOf(compareRef(kind, a, b));
			if (isNumber(a) && isNumber(b) || a instanceof String || a instanceof Boolean || a instanceof Date)
				c = compareValues(a, b);
			else if (kind == 6 || kind == 7)
				c = a.equals(b) ? 0 : 1;
			else if (a instanceof Comparable && a.getClass().isInstance(b))
				c = ((Comparable) a).compareTo(b);
			else
				return Boolean.valueOf(compareRef(kind, a, b));
			switch (kind) {
			case 6: return Boolean.valueOf(c == 0);
			case 7: return Boolean.valueOf(c != 0);
			case 8: return Boolean.valueOf(c < 0);
			case 9: return Boolean.valueOf(c <= 0);
			case 10: return Boolean.valueOf(c > 0);
			default: return Boolean.valueOf(c >= 0);
			}
		}

		/** Field2.compareRef: null precedes any value; two objects are equal only if identical. */
		private static boolean compareRef(int op, Object a, Object b) {
			switch (op) {
			case 6: return a == b;
			case 7: return a != b;
			case 8: return a == null && b != null;
			case 9: return a == null || b != null;
			case 10: return a != null && b == null;
			default: return a != null || b == null;
			}
		}
	}

	private static final class Arithmetic extends Node {
		private final int kind;
		private final Node left, right;

		Arithmetic(int kind, NamedValue token, Node left, Node right, Class type) {
			super(type, token.length);
			this.kind = kind;
			this.left = left;
			this.right = right;
		}

		Object eval(Env env) {
			Object a = left.eval(env), b = right.eval(env);
			if (a == UNSAT || b == UNSAT || a == null || b == null)
				return UNSAT;
			if (type == String.class)
				return a.toString() + b.toString();
			int code = code();
			if (code == 6 || code == 7) {
				double x = ((Number) toNumber(a)).doubleValue(), y = ((Number) toNumber(b)).doubleValue();
				double r = (kind == 15) ? x + y : (kind == 16) ? x - y : (kind == 12) ? x * y : (kind == 13) ? x / y : x % y;
				return (code == 6) ? (Object) Float.valueOf((float) r) : Double.valueOf(r);
			}
			BigDecimal x = toDecimal(a), y = toDecimal(b);
			BigDecimal r;
			switch (kind) {
			case 15: r = x.add(y); break;
			case 16: r = x.subtract(y); break;
			case 12: r = x.multiply(y); break;
			case 13:
				if (y.signum() == 0)
					throw new ArithmeticException("/ by zero");
				r = (code == 9) ? x.divide(y, java.math.MathContext.DECIMAL128)
						: new BigDecimal(x.toBigInteger().divide(y.toBigInteger()));
				break;
			default:
				r = (code == 9) ? x.remainder(y) : new BigDecimal(x.toBigInteger().remainder(y.toBigInteger()));
			}
			return convert(r, code);
		}

		private static Object toNumber(Object o) {
			return (o instanceof Character) ? Integer.valueOf(((Character) o).charValue()) : o;
		}
	}

	/** A number as the value of a type code (1 to 9); int arithmetic wraps as in Java. */
	static Object convert(BigDecimal v, int code) {
		switch (code) {
		case 1: return Byte.valueOf((byte) v.longValue());
		case 2: return Character.valueOf((char) v.longValue());
		case 3: return Short.valueOf((short) v.longValue());
		case 4: return Integer.valueOf((int) v.longValue());
		case 5: return Long.valueOf(v.longValue());
		case 6: return Float.valueOf(v.floatValue());
		case 7: return Double.valueOf(v.doubleValue());
		case 8: return v.toBigInteger();
		default: return v;
		}
	}
}
