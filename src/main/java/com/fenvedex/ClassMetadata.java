/*
 * Builds the metadata for one persistent class or interface from its XML element, then serves
 * read-only lookups over the parsed result. The constructor reads the attributes and child
 * elements once, into flags, strings and arrays of field, index, query and fetch-group metadata.
 * Later getters only read these fields, and the by-name lookups scan the arrays linearly.
 * getIndexFieldNames merges the class-level indexes with the per-field index flags into one sorted
 * list of names.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class metadata
 */
public final class ClassMetadata extends BaseMetadata {
	private static Logger LOG = Logger.getLogger("metadata.class");

	//
	// Private fields
	//
	private boolean interfaceFlag;
	private boolean requiresExtent;
	private boolean detachable;
	private boolean embeddedOnly;
	private String persistenceModifier;
	private String identityType;
	private String datastoreStrategy;
	private String sequenceName;
	private String[] interfaces;
	private FieldMetadata[] fields;
	private IndexMetadata[] indexes;
	private QueryMetadata[] queries;
	private FetchGroupMetadata[] fetchGroups;

	//
	// Create the metadata from its XML element
	//

	public ClassMetadata(String className, XmlElement element) {
		// The level checks stop the trace and debug strings from being built when those levels are
		// off: level 2 or lower enables trace, and 1 or lower enables debug.
		if (LOG.getLevel() <= 2) {
			LOG.logTrace(new StringBuffer().append("+ClassMetadata(\"").append(className).append("\")").toString());
		}
		this.name = className;
		identityType = element.getAttribute("identity-type");
		// Extents are required unless the attribute says "false" (in any case), so a missing
		// attribute gives true; detachable and embedded-only are the opposite and need an explicit
		// "true".
		requiresExtent = !"false".equalsIgnoreCase(element.getAttribute("requires-extent"));
		detachable = "true".equalsIgnoreCase(element.getAttribute("detachable"));
		embeddedOnly = "true".equalsIgnoreCase(element.getAttribute("embedded-only"));
		persistenceModifier = element.getAttribute("persistence-modifier");
		// The element name decides interface mode, which also picks "property" children instead of
		// "field" children below.
		interfaceFlag = "interface".equalsIgnoreCase(element.getName());
		XmlElement child = element.getChild("datastore-identity");
		// Without a datastore-identity child, the strategy and sequence name stay null.
		if (child != null) {
			this.datastoreStrategy = child.getAttribute("strategy");
			sequenceName = child.getAttribute("sequence");
		}
		interfaces = element.getChildAttributes("implements", "name");

		// Create the field array:
		XmlElement[] elements = element.getChildren((interfaceFlag) ? "property": "field");
		fields = new FieldMetadata[elements.length];
		for (int i = 0; i < elements.length; i++) {
			fields[i] = new FieldMetadata(elements[i]);
		}

		// Indexes come from three sources into one list: index elements with an optional unique
		// flag, unique elements that are always unique, and vendor extensions.
		ArrayList indexList = new ArrayList();
		elements = element.getChildren("index");
		for (int i = 0; i < elements.length; i++) {
			indexList.add(
				new IndexMetadata(
					elements[i].getAttribute("name"),
					elements[i].getChildAttributes("field", "name"),
					"true".equalsIgnoreCase(elements[i].getAttribute("unique"))));
		}
		elements = element.getChildren("unique");
		for (int i = 0; i < elements.length; i++) {
			indexList.add(
				new IndexMetadata(elements[i].getAttribute("name"), elements[i].getChildAttributes("field", "name"), true));
		}
		elements = element.getChildren("extension");
		for (int i = 0; i < elements.length; i++) {
			XmlElement extension = elements[i];
			// Only extensions whose vendor-name matches this fixed string count, and only the keys
			// "index" and "unique-index"; the value is passed to a single-argument IndexMetadata
			// constructor.
			if ("objectdb".equals(extension.getAttribute("vendor-name"))) {
				String key = extension.getAttribute("key");
				String value = extension.getAttribute("value");
				if ("index".equals(key)) {
					indexList.add(new IndexMetadata(value, false));
				} else if ("unique-index".equals(key)) {
					indexList.add(new IndexMetadata(value, true));
				}
			}
		}
		indexes = (IndexMetadata[])indexList.toArray(new IndexMetadata[indexList.size()]);

		// Fill the query property:
		elements = element.getChildren("query");
		queries = new QueryMetadata[elements.length];
		for (int i = 0; i < elements.length; i++) {
			queries[i] = new QueryMetadata(elements[i]);
		}

		// Fill the fetch groups property:
		elements = element.getChildren("fetch-group");
		fetchGroups = new FetchGroupMetadata[elements.length];
		for (int i = 0; i < elements.length; i++) {
			fetchGroups[i] = new FetchGroupMetadata(elements[i]);
		}
		if (LOG.getLevel() <= 1) {
			LOG.logDebug((new StringBuffer().append("^ClassMetadata: ").append(toString())).toString());
		}
	}

	public boolean isInterface() {
		return interfaceFlag;
	}

	public boolean isRequiresExtent() {
		return requiresExtent;
	}

	public boolean isDetachable() {
		return detachable;
	}

	public boolean isEmbeddedOnly() {
		return embeddedOnly;
	}

	public boolean isPersistenceCapable() {
		// A missing persistence-modifier counts as persistence-capable, so only an explicit other
		// value turns this off.
		return persistenceModifier == null || persistenceModifier.equals("persistence-capable");
	}

	public boolean isPersistenceAware() {
		return "persistence-aware".equals(persistenceModifier);
	}

	public String getIdentityType() {
		return identityType;
	}

	public String getDatastoreStrategy() {
		return datastoreStrategy;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public String[] getInterfaces() {
		return interfaces;
	}

	public FieldMetadata[] getFields() {
		return fields;
	}

	public FieldMetadata getField(String name) {
		// The scan runs from the end, so if names repeat, the last match wins; an absent name
		// gives null, and a null name throws NullPointerException at equals.
		for (int i = fields.length; i-- > 0;) {
			if (name.equals(fields[i].getName())) {
				return fields[i];
			}
		}
		return null;
	}

	public IndexMetadata[] getIndexes() {
		return indexes;
	}

	/**
	 * Combines class indexes and indexed fields into one sorted array and marks unique entries
	 * with '*'. For example, a unique index on age gives "age*", and a unique-indexed field id
	 * gives "*id".
	 */
	public String[] getIndexFieldNames() {
		ArrayList fieldList = new ArrayList();
		for (int i = indexes.length; i-- > 0;) {
			IndexMetadata index = indexes[i];
			String[] fieldNames = indexes[i].getFieldNames();
			// Each class-level index here must cover exactly one field; any other count raises an
			// internal exception.
			if (fieldNames.length != 1) {
				throw Logger.newInternalException();
			}
			String field = fieldNames[0];
			if (index.isUnique()) {
				field = new StringBuffer().append(field).append('*').toString();
			}
			fieldList.add(field);
		}
		for (int i = fields.length; i-- > 0;) {
			FieldMetadata field = fields[i];
			if (!field.isIndexed()) {
				continue;
			}
			String fieldName = field.getName();
			if (field.isUniqueIndexed()) {
				fieldName = new StringBuffer().append('*').append(fieldName).toString();
			}
			fieldList.add(fieldName);
		}
		String[] result = (String[])fieldList.toArray(new String[fieldList.size()]);
		Arrays.sort(result);
		return result;
	}

	public QueryMetadata[] getQueries() {
		return queries;
	}

	public QueryMetadata getQuery(String name) {
		// Uses the same backward linear search as getField: the last duplicate wins, and null is
		// returned when nothing matches.
		for (int i = queries.length; i-- > 0;) {
			if (name.equals(queries[i].getName())) {
				return queries[i];
			}
		}
		return null;
	}

	public FetchGroupMetadata[] getFetchGroups() {
		return fetchGroups;
	}

	public FetchGroupMetadata getFetchGroup(String name) {
		// Uses the same backward name search: the last duplicate wins, and null is returned when
		// nothing matches.
		for (int i = fetchGroups.length; i-- > 0;) {
			if (name.equals(fetchGroups[i].getName())) {
				return fetchGroups[i];
			}
		}
		return null;
	}
}
