package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.QueryParsingException;
import com.fenvedex.jdo.QueryUnresolvedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Schema lookup and current query compilation context.
 */
public final class Context implements Combinable {

    /**
     * The type info repository.
     */
    private ClassInfoRegistry schema;

    /**
     * Root of the current filter/condition tree.
     */
    private Condition root;

    /**
     * A user query object.
     */
    private transient QueryImpl query;

    /**
     * Main candidate variable (this)
     */
    private QueryVariable thisVariable;

    /**
     * A linked list of declared query parameters.
     */
    private QueryVariable parameters;

    /**
     * A linked list of local variables declared in a query.
     */
    private QueryVariable variables;

    /**
     * An internal FQN list of imported packages.
     */
    private transient ArrayList importedPackages = new ArrayList();
    
    /**
     * An internal mapping of imported FQNs by simple class names.
     */
    private transient HashMap importedClasses;
    
    /**
     * Store passed to compile.
     */
    public StoreInterface persistenceContext;

    /**
     * PersistenceContext passed to compile.
     */
    public PersistenceContext manager;

    public long sequence;

    /**
     * Return schema registry.
     */
    public ClassInfoRegistry getSchema() {
        return schema;
    }

    /**
     * Return a context query.
     */
    public QueryImpl getQuery() {
        return query;
    }

    /**
     * Compile and validate a new query.
     */
    public void compile(StoreInterface support, PersistenceContext pm, QueryImpl query, boolean ignoreOrdering) {

        // Register provided session:
        persistenceContext = support;
        manager = pm;
        // The schema must be set before any declaration is parsed, because parseType and
        // resolveType read it.
        schema = pm.getTypeRegistry();
        this.query = query;

        // Local objects:
        TokenStream parser = new TokenStream();
        QueryParser queryParser = new QueryParser();

        int offset;
        // A qualified candidate name is treated as an implicit package import: "com.app.Person"
        // registers "com.app.", with the trailing dot kept so a simple name can be appended. A
        // name with no dot, or one starting with a dot, registers nothing.
        String key, candidates = query.getCandidateClassName();

        // Register pseudo-import for candidate package (if specified):
        if (candidates != null) {

            // Looking for the last dot:
            offset = candidates.lastIndexOf(".");

            // If package is not specified, root will be used:
            if (offset > 0) {

                // Register a package name:
                importedPackages.add(candidates.substring(0, offset + 1));
            }
        }
        
        // Parser "import" declarations if any:        
        if ((key = query.getImports()) != null) {
            // Imports are parsed before parameters and variables because their declared types are
            // resolved through importedClasses and importedPackages.
            parseImports(key, parser);
        }

        // Parser parameters declaration if any:
        if ((key = query.getParameters()) != null) {
            // Parameters are parsed before variables, so a variable that reuses a parameter name
            // is rejected by parseIdentifierName.
            parseParameters(key, parser);
        }

        // Parser variables declaration if any:
        if ((key = query.getVariables()) != null) {
            parseVariables(key, parser);
        }

		// Resolve the candidate class (java.lang.Object by default):
		ClassMetaBase thisLocalVar = resolveType(candidates == null ? "java.lang.Object" : candidates);
		// An unresolved placeholder type means the candidate class is undefined
		if (thisLocalVar == null || thisLocalVar instanceof CollectionType2) {
			// With no usable candidate class, nothing else is compiled and root is left as it was;
			// execute then returns an empty list.
			thisVariable = null;
		} else {

			// "this" is set before the filter is parsed, so findVariable can resolve it from the
			// filter text.
			thisVariable = new QueryVariable(this, "this", thisLocalVar, false, false, query.getCandidateClassName(),
					query.hasSubclasses());
			// Parser user boolean filter:
			Condition filter;
			// A filter that is null or only whitespace means no filter.
			if ((key = query.getFilter()) == null || key.trim().length() == 0) {
				filter = null;
			} else {
				parser.setInput(key, "filter");
				filter = queryParser.parse(parser);

				// Check for "too many tokens" problem:
				NamedValue token;
				// The parser stops after one full expression, so any token left over is an error
				// rather than being silently ignored.
				if ((token = parser.nextToken(false)) != null) {

					// Error, token after full expression...
					throwUnexpectedToken(token, "filter");
				}
			}
			// Parser ordering expression:
			if (ignoreOrdering) {

				// Use a filter clause as the final expression:
				root = filter;
			} else {

				// Parser user ordering expression:
				OrderByKeyword ordering = null;
				// An ordering that is null or only whitespace means no ordering.
				if ((key = query.getOrdering()) != null && key.trim().length() != 0) {
					parser.setInput(key, "ordering");
					ordering = parseOrdering(key, parser, queryParser);
				}

				// Create a select statement and tree:
				root = new SelectOperator(filter, ordering);
			}

			// Bind the filter tree:
			if (filter != null) {
				// The filter is bound before root.init, so children are already attached when the
				// top node initialises.
				filter.bindChildren(this);
			}

			// Finish with a top-level node (none when ordering is ignored and there is no filter):
			if (root != null)
				root.init(this);

			// Release buffers and temp. buffers:
			importedPackages = null;
			// Both lookup structures are cleared only after binding and init, because identifier
			// resolution during those steps goes through resolveType, which reads them.
			importedClasses = null;
		}
    }

    /**
     * Parser parameters declaration.
     */
    private void parseParameters(String text, TokenStream parser) {

        // Parser parameters:
        parser.setInput(text, "parameters");
        NamedValue token;
        // An empty parameters text declares no parameters.
        if ((token = parser.nextToken(false)) == null) {

            // Empty parameters list:
            return;
        }

        // Repeat for every parameter:
        for (;;) {

            // Parser parameter type:
            ClassMetaBase type = parseType(parser, "parameters");

            // Parser variable name:
            String name = parseIdentifierName(parser, "parameters");

            // Probably an array:
            while (parser.acceptToken(21) != null) {

                // Check closing "]":
                if (parser.acceptToken(22) == null) {

                    // Bad tokens:
                    throwUnexpectedToken(null, "parameters");
                }

                // Create array type:
                type = type.getArrayType();
            }

            // Register new variable:
            QueryVariable query = new QueryVariable(this, name, type, true, false, null, true);

            // Add to list:
            query.nextVariable = parameters;
            // Each parameter is prepended, so the list runs in reverse declaration order;
            // bindParameterValues depends on this when it binds values by position.
            parameters = query;

            // Check "," (or "end"):
            if ((token = parser.nextToken(true)) == null) {

                // End of list:
                break;
            }

            // Check delimiter:
            if (token.type != 23) {

                // Bad tokens:
                throwUnexpectedToken(token, "parameters");
            }

            // More parameters:
            if ((token = parser.nextToken(false)) == null) {

                // End of list:
                break;
            }
        }
    }

    /**
     * Parser variables declaration.
     */
    private void parseVariables(String text, TokenStream parser) {

        // Parser variables:
        parser.setInput(text, "variables");
        NamedValue token;
        if ((token = parser.nextToken(false)) == null) {

            // Empty variables list:
            return;
        }

        // Repeat for variable set:
        QueryVariable query;
        String name;
        // The outer loop handles one type per ";"-separated group, and the inner loop handles the
        // comma-separated names that share it. Each name may add its own brackets, so "int a, b[];
        // String s" declares a as int, b as int[] and s as String.
        do {

            // Parser variable type:
            ClassMetaBase type = parseType(parser, "variables");

            // Repeat for every variable:
            do {

                // Parser variable name:
                name = parseIdentifierName(parser, "variables");

                // Initial value:
                ClassMetaBase vt = type;

                // Probably an array:
                while (parser.acceptToken(21) != null) {

                    // Check closing "]":
                    if (parser.acceptToken(22) == null) {

                        // Bad tokens:
                        throwUnexpectedToken(null, "variables");
                    }

                    // Create array type:
                    vt = vt.getArrayType();
                }

                // Register new variable:
                query = new QueryVariable(this, name, vt, false, true, null, true);

                // Add to list:
                query.nextVariable = variables;
                // Prepending keeps the newest variable at the head, which is the order
                // getVariablesHead and buildEvaluator expect.
                variables = query;
            } while (parser.acceptToken(23) != null);

            // Check ";" (or "end"):
            if ((token = parser.nextToken(true)) != null) {

                // Check delimiter:
                if (token.type != 25) {

                    // Bad tokens:
                    throwUnexpectedToken(token, "variables");
                }
            }

            // More variables...
        } while ((token = parser.nextToken(false)) != null);
    }

    /**
     * Parser variable type.
     */
    private ClassMetaBase parseType(TokenStream parser, String section) {
        // Parser full type name:
        StringBuffer buffer = new StringBuffer();

        // Dotted identifiers are joined into one name, and the bracket pairs after it are counted;
        // they are applied only after the base name is resolved. For example, "java.util.Date[][]"
        // resolves "java.util.Date" and then calls getArrayType twice.
        do {

            // Check for an identifier:
            NamedValue token;
            if ((token = parser.nextToken(true)) == null || token.type != 26) {

                // Bad tokens:
                throwUnexpectedToken(token, section);
            }

            // Check delimiter first:
            if (buffer.length() != 0) {

                // A full path separator:
                buffer.append('.');
            }

            // Append initializer part:
            buffer.append(token.name);

            // More prefixes?
        } while (parser.acceptToken(24) != null);

        // Ask for type name:
        String name = buffer.toString();

        // Probably an array:
        int dimension = 0;

        // Is an array?
        while (parser.acceptToken(21) != null) {

            // Check closing "]":
            if (parser.acceptToken(22) == null) {

                // Bad tokens:
                throwUnexpectedToken(null, section);
            }

            // Not yet a valid type...
            ++dimension;
        }

        // Search in registry:
        ClassMetaBase type = resolveType(name);
        if (type == null || type instanceof CollectionType2) {
            throwParsingError(-1, section, "Unknown type '" + name + "'");
        }

        // Probably an array:
        while (dimension-- > 0) {

            // Create array type:
            type = type.getArrayType();
        }

        // Return the full type:
        return type;
    }

    /**
     * Parser identifier name:
     */
    private String parseIdentifierName(TokenStream parser, String section) {
        // Parser identifier:
        NamedValue token;
        // A declared name must be an identifier, must not be "this", and must not repeat any
        // parameter or variable declared so far.
        if ((token = parser.nextToken(true)) == null || token.type != 26) {

            // Bad tokens:
            throwUnexpectedToken(token, section);
        }

        // Process name:
        String name = token.name;

        // Cannot use "this" or variable:
        if ("this".equals(name)) {

            // It's a reserved keyword:
            throwUnexpectedToken(token, section);
        } else if (findVariable(name) != null) {

            // Declared more than once:
            throwUnexpectedToken(token, section);
        }

        // Return clean variable name:
        return name;
    }

    /**
     * Parser ordering fields declaration.
     */
    private OrderByKeyword parseOrdering(String text, TokenStream parser, QueryParser queryParser) {

        // Initialize a "dummy" top node:
        OrderByKeyword ordering = new OrderByKeyword();

        // Repeat for every field in list:
        for (;;) {

            // Parser ALT expression:
            Condition filter = queryParser.parse(parser);

            // Bind to ordering list:
            filter.addChild(ordering);

            // Check ",", <asc> or <desc>:
            NamedValue token;
            // Each ordering expression may be followed by "ascending" or "descending", matched
            // case-insensitively. Only "descending" changes anything, by setting flagged, so
            // ascending is the default.
            if ((token = parser.nextToken(true)) != null) {

                // Check next modifier:
                if ("ascending".equalsIgnoreCase(token.name)) {

                    // Skip "ascending":
                    token = parser.nextToken(true);
                } else if ("descending".equalsIgnoreCase(token.name)) {

                    // Set "descending" mode:
                    filter.flagged = true;

                    // Skip "descending":
                    token = parser.nextToken(true);
                }
            }

            // Check "," (or "end"):
            if (token == null) {

                // End of list:
                return ordering;
            }

            // Check for delimiter:
            if (token.type != 23) {

                // Bad tokens:
                throwUnexpectedToken(token, "ordering");
            }

            // More fields:
        }
    }

    /**
     * Parser classes imported by name.
     */
    private void parseImports(String text, TokenStream parser) {

        // Parser imports:
        parser.setInput(text, "imports");
        NamedValue token;
        // An empty imports text registers nothing.
        if ((token = parser.nextToken(false)) == null) {

            // Empty imports list:
            return;
        }

        // Repeat for every import:
        do {

            // New text buffer:
            StringBuffer ref = new StringBuffer();

            // Import keyword:
            if ((token = parser.nextToken(true)) == null || !"import".equals(token.name)) {

                // Bad tokens:
                throwUnexpectedToken(token, "imports");
            }

            // Repeat for every path prefix:
            for (;;) {

                // Get path part:
                if ((token = parser.nextToken(true)) == null || token.type != 26) {

                    // Bad tokens:
                    throwUnexpectedToken(token, "imports");
                }

                // Append path part:
                ref.append(token.name);

                // Is more?
                if (parser.acceptToken(24) == null) {

                    // With no further dot, the collected path is a single-class import and goes to
                    // registerImport.
                    break;
                }

                // Check wildcard:
                if (parser.acceptToken(12) == null) {

                    // Extend path:
                    ref.append('.');

                    // With a dot that is not followed by the wildcard, the path continues with
                    // another part.
                    continue;
                }

                // Full package registered!
                // Do not register redundant packages:
                ref.append('.');
                // A wildcard import becomes a package prefix with a trailing dot, for example
                // "java.util.". A duplicate prefix is not added twice.
                String prefix = ref.toString();

                // Register package:
                if (!importedPackages.contains(prefix)) {

                    // Only if not found yet:
                    importedPackages.add(prefix);
                }

                // Stop import-loop:
                ref = null;

                // ref is set to null to show that a package was registered, so no class mapping is
                // added below.
                break;
            }

            // For specific class import, add to mapping:
            if (ref != null) {

                // Register import:
                registerImport(ref.toString(), token);
            }


            // Check ";" (or "end"):
            if ((token = parser.nextToken(true)) == null) {

                // End of imports:
                break;
            }

            // Check delimiter:
            if (token.type != 25) {

                // Bad tokens:
                throwUnexpectedToken(token, "imports");
            }

            // More imports...
        } while ((token = parser.nextToken(false)) != null);
    }

    /**
     * Register class import.
     */
    private void registerImport(String name, NamedValue token) {

        // Find last dot:
        int offset = name.lastIndexOf(".");
        // A name with no dot has no package part, so nothing is mapped for it.
        if (offset < 0) {

            // No dot at all:
            return;
        }
        
        // Check mapping:
        if (importedClasses == null) {

            // First token:
            importedClasses = new HashMap();
        }

        // Simple name:
        String simple = name.substring(offset + 1);
        String previous = (String) importedClasses.get(simple);
        // put runs only when the simple name has no mapping yet, so the first import of a simple
        // name is never overwritten.
        if (previous != null) {

            // Ambiguous:
            Logger.newUserException("ambiguous class import: '" + name + "' and '" + previous + "'");
        } else {

            // Registered:
            importedClasses.put(simple, name);
        }
    }

    /**
     * Return type info for a type code.
     */
    public ClassMetaBase getPrimitiveType(int code) {
        
        // Lookup type:
        return schema.findClassInfo(TypeCodes.toClassName(code), true);
    }

    /**
     * Check for known class or next a packages.
     */
    public ClassMetaBase resolveType(String name) {

        // If no package specified (a primitive name goes straight to the full-name check):
        if (name.indexOf('.') < 0 && TypeUtil.forName(name, false) == 0) {

            // Check against java.lang package:
            StringBuffer buffer = new StringBuffer();
            // Simple names are tried in java.lang first, so "String" becomes "java.lang.String".
            // This wins over an explicit import of the same simple name.
            buffer.append("java.lang.");
            buffer.append(name);

            // Check mapping:
            ClassMetaBase type = schema.findClassInfo(buffer.toString(), false);
            if (type != null) {

                // A standard basic type:
                return type;
            }
            
            // Compare with imports:
            if (importedClasses != null) {
                
                // Try simple lookup:
                String fqn = (String) importedClasses.get(name);
                // An explicit class import takes priority over any wildcard package.
                if (fqn != null) {
                    
                    // A proper imported class:
                    return schema.findClassInfo(fqn, true);
                }
            }

            // Repeat for next package:
            ArrayList packages = importedPackages;

            // Probe loop...
            int i = packages.size();
            // Packages are probed from the last registered to the first. The candidate's own
            // package was registered first, so it is tried last.
            while (i-- > 0) {

                // Direct check to mapping:
                buffer.setLength(0);
                buffer.append(packages.get(i).toString());
                buffer.append(name);

                // Check in map:
                ClassMetaBase found = schema.findClassInfo(buffer.toString(), false);
                // When several packages contain the name, the type found first is the one kept and
                // returned.
                if (found != null) {

                    // Check ambiguity:
                    if (type == null) {

                        // Save first found:
                        type = found;
                    } else {

                        // Ambiguous error:
                        Logger.newUserException("ambiguous name: '" + type.getClassName() + "' and '"
                                + found.getClassName() + "' and '");
                    }

                    // Load next found:
                    continue;
                }
            }

            // Unique found in "import-loop"?
            if (type != null) {

                // Found by import-loop:
                return type;
            }
        }

        // Check by full name:
        ClassMetaBase type = schema.findClassInfo(name, true);

        // Anything was found?
        if (type == null) {

            // Not found, use a placeholder type:
            type = new CollectionType2(schema, name, -1);
        }

        // This never returns null. An unknown name gives a CollectionType2 placeholder, and
        // callers test for that type to detect failure.
        return type;
    }

    /**
     * Return main "this" local variable.
     */
    public QueryVariable getThisVariable() {

        return thisVariable;
    }

    /**
     * Return variables in reverse order.
     */
    public QueryVariable getVariablesHead() {

        // Last declared variable first:
        return variables;
    }

    /**
     * Resolve and fix local variable and add schema info.
     */
    public QueryVariable resolveIdentifier(LocalVariable node) {

        // Resolve result:
        String name = node.name;
        // Lookup order is "this" first, then declared variables, then parameters.
        QueryVariable var = findVariable(name);
        // position is increased by one for every reference to the variable.
        if (var != null) {

            // Set use-count:
            var.position++;

            // Set compilation result type:
            node.setTypeAndResult(var.type, var.accessor);

            // Return registered variable:
            return var;
        }

        // Search in record scheme:
        ClassMeta curr = (ClassMeta) thisVariable.type;
        // A name that is not a variable but is a field of the candidate class is rewritten as a
        // field reference. This relies on "this" having a ClassType, and on thisVariable being
        // non-null, which compile guarantees before any filter is parsed.
        if (curr.getField(name) != null) {

            // Replace "this.name" in tree:
            FieldReference ref = node.toRefVariable();

            // Replace in parent node:
            Condition parent = node.getParent();
            // A node with no parent is the root itself, so the root pointer is replaced instead.
            if (parent == null) {

                // Reassign:
                root = ref;
            } else {

                // Replace in parent:
                parent.replaceChild(node, ref);
            }

            // re-check fixed structure (with modified types and children):
            ref.bindChildren(this);
            // The new node is attached after its parent was already processed, so it has to be
            // bound and initialised here.
            ref.init(this);
        } else {

            // Try load as unique class:
            ClassMetaBase type = resolveType(name);
            // A placeholder type means no class of that name exists.
            if (type != null && !(type instanceof CollectionType2)) {

                // Convert to a class name:
                node.name = type.getClassName();
                node.status = 4;
            } else {

                // Give up:
                node.reportError("Unknown identifier '" + name + "'");
            }
        }

        // Not a variable:
        return null;
    }

    /**
     * Find and return requested local variable.
     */
    private QueryVariable findVariable(String name) {

        // Reserved word "this" or local variable:
        if ("this".equals(name)) {

            // Main context variable:
            return thisVariable;
        }

        // Global variable (one of "variables" clause):
        QueryVariable var;
        // Variables shadow parameters of the same name, although parseIdentifierName rejects such
        // duplicates at declaration.
        for (var = variables; var != null; var = var.nextVariable) {

            // Compare names:
            if (name.equals(var.name)) {

                // Found!
                return var;
            }
        }

        // Global parameter (one of "parameters" clause):
        for (var = parameters; var != null; var = var.nextVariable) {

            // Compare names:
            if (name.equals(var.name)) {

                // Found!
                return var;
            }
        }

        // Not found!
        return null;
    }

    /**
     * Remove local variable from internal list.
     */
    public void removeVariable(QueryVariable variable) {

        // Check state:
        if (variables == null) {

            // Invalid state...
            throw Logger.newInternalException();
        }

        // Check head:
        if (variables != variable) {

            // Repeat for all children:
            for (QueryVariable curr = variables;; curr = curr.nextVariable) {

                // Unexpected to search to end:
                if (curr.nextVariable == null) {

                    // Not found:
                    return;
                }

                // Check for node:
                if (curr.nextVariable == variable) {

                    // Unbind entry from list (child):
                    curr.nextVariable = curr.nextVariable.nextVariable;

                    // Done
                    return;
                }
            }
        } else {

            // Unbind from list (head):
            variables = variables.nextVariable;
        }
    }

    /**
     * Create query tree raw iterator (with no conditions or ordering).
     */
    public QueryCursor buildEvaluator() {

        // Create a query cursor for the query:
        QueryCursor cursor;

        // Check candidate field type:
        Object candidates = query.getCandidates();
        // The candidates value is either a class name, which is evaluated over the candidate
        // variable, or a user collection. Any other value is reported as an error.
        if (candidates instanceof String) {

            // Just build variable evaluator:
            cursor = thisVariable.buildEvaluator();
        } else if (candidates instanceof Collection) {

            // Create collection cursor for user-specified collection:
            Class candidateClass = query.getCandidateClass();
            cursor = new QueryCursor.CollectionCursor(thisVariable, candidateClass, (Collection) candidates);
        } else {

            // Unsupported candidates:
            root.reportError("Wrong type of variable 'this'");
            // After the error is reported, callers receive null instead of a cursor.
            return null;
        }

        // Process global variables (if specified):
        QueryVariable list = variables;
        if (list != null) {

            // Slot 0 holds "this", and each declared variable gets its own slot after it.
            int dim = countVariables(list);

            // Build nested loop for variables:
            QueryCursor[] loops = new QueryCursor[1 + dim];
            // The list runs from the newest variable to the oldest and the array is filled from
            // the end. For variables a then b, the list is b, a and the loops become [this, a, b].
            int i = loops.length;

            // Transform structure into array for inner evaluation:
            do {

                --i;
                loops[i] = list.buildEvaluator();

                // Inner evaluation branch:
                list = list.nextVariable;
            } while (list != null);

            // Position "this":
            loops[0] = cursor;

            // Nest the loops:
            cursor = new QueryCursor.NestedCursor(loops);
        }

        // Return new evaluator.
        return cursor;
    }

    /**
     * Assign typed query variables.
     */
    private void bindParameterValues(Object values) {

        // Process parameter list:
        if (values != null) {

            // Check type of values:
            if (values instanceof Object[]) {

                // Assign values by count:
                Object[] array = (Object[]) values;
                // Array values are positional in declaration order, while the list is reversed, so
                // the index counts down. For "int x, String y" and the values {1, "s"}, y receives
                // "s" and x receives 1.
                int count = array.length;

                // Check parameter count:
                checkParameterCount(count);

                // Expand:
                for (QueryVariable param = parameters; param != null; param = param.nextVariable) {

                    // Transfer value:
                    bindValue(param, array[--count]);
                }
            } else {

                // Assign values by names:
                Map map = (Map) values;

                // Check parameter count:
                checkParameterCount(map.size());

                // Expand:
                for (QueryVariable param = parameters; param != null; param = param.nextVariable) {

                    // Transfer value:
                    bindValue(param, map.get(param.name));
                }
            }
        } else {

            // Check parameter count:
            checkParameterCount(0);
        }
    }

    /**
     * Check parameter count is matching.
     */
    private void checkParameterCount(int count) {

        // Both the number of array elements and the size of a map must equal the number of
        // declared parameters. A null values argument is accepted only when no parameters are
        // declared.
        int expected = countVariables(parameters);
        if (count != expected) {

            // Wrong mapping count:
            String message;
            if (count < expected) {

                // Not enough:
                message = "Too few parameter values for query execution";
            } else {

                // Too many:
                message = "Too many parameter values for query execution";
            }

            // Exception:
            throw Logger.newUserException(message);
        }
    }

    /**
     * Count variables in list.
     */
    private int countVariables(QueryVariable list) {

        int size = 0;
        for (QueryVariable curr = list; curr != null; curr = curr.nextVariable) {

            // Count variables:
            ++size;
        }

        // Return size:
        return size;
    }

    /**
     * Transfer value from source pointer to internal variable
     */
    private void bindValue(QueryVariable param, Object value) {

        // Any RuntimeException from the accessor is turned into a user exception that names the
        // parameter.
        try {

            // Set value as variable:
            param.accessor.set(value);
        } catch (RuntimeException e) {

            // Field2 not accepted by the parameter:
            throw Logger.newUserException("Bad value for query parameter '" + param.name + "'", e);
        }
    }

    /**
     * Execute query tree and return fixed collection.
     */
    public Collection execute(Object values) {

        // No candidate class:
        if (thisVariable == null) {

            // Initialize returned collection:
            return Collections.EMPTY_LIST;
        }

        // Bind parameters to variables:
        bindParameterValues(values);

        // Evaluate and get result value:
        root.isSatisfiable();
        // Parameters are bound before evaluation because evaluation reads their values. The
        // resulting collection is then read from root.result.
        Field2 collection = root.result;

        // Return resolved collection:
        return (Collection) collection.get();
    }

    /**
     * Report unexpected token.
     */
    public static void throwUnexpectedToken(NamedValue token, String section) {

        // Compile error message:
        String message;
        if (token != null) {

            // Unexpected:
            message = "Unexpected '" + token.name + "'";
        } else {

            // Unexpected end-of-query:
            message = "Unexpected end";
        }

        // Error position:
        int position;
        if (token != null) {

            position = token.length;
        } else {

            // A position of -1 stands for the end of the input, where no token exists.
            position = -1;
        }

        // Invalid token found:
        throw new QueryParsingException(message, position, section);
    }

    /**
     * Error in query syntax definition.
     */
    public static void throwParsingError(int position, String section, String message) {

        // Abnormal parser state:
        throw new QueryParsingException(message, position, section);
    }

    /**
     * Error in query resolution.
     */
    public static void throwUnresolvedError(int position, String section, String message, String missing, ClassMetaBase source) {

        // Abnormal parser state:
        throw new QueryUnresolvedException(message, position, section, missing, source);
    }

    /**
     * Return root condition.
     */
    public Condition getRoot() {

        // Return root:
        return root;
    }

}
