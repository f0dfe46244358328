/*
 * Reads a named query definition from an XML element, taking the name, language and unmodifiable
 * attributes and the element text as the query, exposed read-only through getters.
 */
package com.fenvedex;

public final class QueryMetadata extends BaseMetadata
{
    private static Logger LOG = Logger.getLogger( "metadata.query");

    private String language;

    private String queryText;

    private boolean unmodifiable;


    QueryMetadata( XmlElement elem)
    {
        this.name = elem.getAttribute( "name");

        if (LOG.getLevel() <= 2)
            LOG.logTrace( "+QueryMetadata(\"" + name + "\")");

        this.language = elem.getAttribute( "language");
        this.queryText = elem.getText();

        // Only a case-insensitive "true" makes the query unmodifiable; a missing or other value
        // leaves it modifiable.
        this.unmodifiable = "true".equalsIgnoreCase( elem.getAttribute( "unmodifiable"));

        if (LOG.getLevel() <= 1)
            LOG.logDebug( "^QueryMetadata: " + toString());
    }


    public String getLanguage()
    {
        return language;
    }

    public String getQueryText()
    {
        return queryText;
    }

    public boolean isUnmodifiable()
    {
        return unmodifiable;
    }
}
