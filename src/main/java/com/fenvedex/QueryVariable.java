package com.fenvedex;

public final class QueryVariable {

	private Context  context;    // the context to which the variable belongs
	public  String   name;       // the variable's name
	public  ClassMetaBase type;       // the variable's type
	public  ClassMetaBase variantType; // the declared type when another class name is given
	public  boolean  sharedFlag;
	public  boolean  extentFlag;
	public  String   className;
	public  boolean  subclassesFlag;
	public  Field2    accessor;
	public  QueryVariable nextVariable;
	public  int      position;

	private Object indexHint;
	private IndexSource classFilter;

	public QueryVariable(Context context, String name, ClassMetaBase type,
			boolean sharedFlag, boolean extentFlag, String className, boolean subclassesFlag) {

		this.context = context;
		this.name = name;
		this.type = type;
		this.sharedFlag = sharedFlag;

		this.extentFlag = extentFlag;

		if (className != null) {
			// set class name and variant type for variables of another class
			this.className = className;
			// A variant type is kept only when the given class name differs from the variable's
			// own class; objects are then checked against it in applyFilter.
			if (!this.className.equals(type.getClassName())) {
				this.variantType = type;
			}
		}
		else {
			// no implicit filtering
			this.className = type.getClassName();
		}

		this.subclassesFlag = subclassesFlag;

		this.accessor = Field2.createForField(type);

		if (accessor instanceof ObjectRef2) {
			((ObjectRef2)accessor).setStore(context.manager);
		}
	}

	// checks an object against the variant type
	public boolean applyFilter(ObjectIdentity op) {
		return ((ObjectRef2)accessor).loadIfAssignable(op, variantType);
	}

	public void setIndexHint(NodeKind.IndexNode indexHint) {
		this.indexHint = indexHint;
	}

	public NodeKind.IndexNode getIndexHint() {
		// resolve the hint only once
		if (indexHint == null) {
			// look for a hint defined for the class
			StoreInterface store = context.persistenceContext;
			if (store instanceof StoreManager) {
				ClassInfo classInfo = ((StoreManager)store).getClassInfo(this.type);
				if (classInfo != null) {
					indexHint = classInfo.getIndex();
				}
			}
			if (indexHint == null) {
				// remember that no hint exists
				indexHint = "none";
			}
		}
		return (indexHint instanceof NodeKind.IndexNode ? (NodeKind.IndexNode)indexHint : null);
	}

	public Extent createExtent() {
		return new Extent((StoreManager)context.persistenceContext, this.className, this.subclassesFlag);
	}

	public void setClassFilter(IndexSource filter) {
		String filterClass = filter.getClassName();
		// A filter on a different class is joined with this variable's extent, so the results stay
		// limited to the variable's class.
		if (!this.className.equals(filterClass)) {
			filter = new JoinedScan(createExtent(), filter, 2);
		}
		this.classFilter = filter;
	}

	public QueryCursor buildEvaluator() {
		if (this.classFilter != null) {
			return new QueryCursor.IndexScanCursor(this, classFilter);
		}
		else {
			// the variable's type must support an extent
			if (!(type instanceof ClassMeta) || (!((ClassMeta)type).hasObjectId())) {
				Context.throwParsingError(-1, "FROM", "Invalid variable type '" + type.getClassName() + "' (no extent support)");
			}
			return new QueryCursor.IndexCursor(this, className, subclassesFlag, context.manager);
		}
	}
}
