/*
 * Holds the SMTP settings and credentials of the account used to send mail, and reads them from
 * and writes them to a PropertyList under fixed keys. When setAccountInfo finds a password kept as
 * plain text, it saves the account again at once through SaveEmailAccount, which calls back into
 * getAccountInfo. The password is kept both as bytes, which are what get exported, and as a String
 * built from those bytes, which the accessors hand to the mail session.
 */
package com.caltavel.email;

import com.caltavel.util.PropertyList;

import org.apache.log4j.Logger;

public class EmailAccount
{
    /**
     * The class object is looked up by name once and cached in emailAccountClass before the logger
     * is created.
     */
    private static final Logger LOG = Logger.getLogger(EmailAccount.emailAccountClass == null ? (EmailAccount.emailAccountClass = loadClass("com.caltavel.email.EmailAccount")) : EmailAccount.emailAccountClass);
    
	public final static String EMAIL_SMTP_KEY = "smtp";
    public final static String EMAIL_NAME_KEY = "name";
    public final static String EMAIL_KEY = "email";
    public final static String EMAIL_USERNAME_KEY = "username";
    public final static String EMAIL_PASSWORD_KEY = "password";
    public final static String EMAIL_AUTHENTICATE_KEY = "authenticate";
    public final static String EMAIL_ENCRYPTED_PASSWORD_KEY= "encrypted-password";
    public final static String EMAIL_SMTP_PORT_KEY = "smtp-port";
    
    private boolean authenticate = true;
    private String name;  
    private String smtp;	// the smtp server name
    private String email;	// email address part
    private String username;
    /**
     * Bytes as held in the property list; getAccountInfo writes these, not _password.
     */
    private byte[] password;
    private String _password;	// decoded password
    private String port;  
    
    public EmailAccount()
    {
        
    }
    
    public EmailAccount(String name, String email, String smtp, String port, String username, String password, boolean authenticate)
    {
        this.name = name;
        this.email = email;
        this.smtp = smtp;
        this.port = port;
        this.username = username;
        // This constructor sets both the stored bytes and the decoded password.
        this.password = password.getBytes();
        this._password = password;
        this.authenticate = authenticate;    
    }
    
    public void setAccountInfo(PropertyList props)
    {
        if (props!=null)
        {
            smtp = props.get(EMAIL_SMTP_KEY, "");
            // Port falls back to 2525 when the list has no smtp-port entry; it stays a string and
            // is passed straight to the mail session.
            port =  props.get(EMAIL_SMTP_PORT_KEY, "2525");
            name = props.get(EMAIL_NAME_KEY, "");
            email = props.get(EMAIL_KEY, "");
            username = props.get(EMAIL_USERNAME_KEY, "");
            authenticate = props.get(EMAIL_AUTHENTICATE_KEY, true);
            
            //if the password was already stored encrypted,
            //then load all the credentials as is and skip resaving the property file
            boolean passwordIsEncrypted = props.get(EMAIL_ENCRYPTED_PASSWORD_KEY, true);
    	    
    	    // A missing flag counts as encrypted; a missing password gives an empty byte array and
    	    // so an empty password string.
    	    if (passwordIsEncrypted)
            {
                password = props.get(EMAIL_PASSWORD_KEY, new byte[0]);
            }
            else
            {
                //the password was stored as plain text,
                //so resave the account
                password = props.get(EMAIL_PASSWORD_KEY, "").getBytes();
                
                // password must already hold the bytes here, because the save goes through
                // getAccountInfo, which exports that field; _password is filled only after the
                // save.
                SaveEmailAccount.saveAccount(this);
            }
            
            // Built with the platform default charset, with no decoding step in between.
            _password = new String(password);
        }
        else
        {
            // A null list leaves every field as it was and nothing is thrown.
            LOG.error("The account props list is null");
        }
    }
    
    public boolean authenticate()
    {
    	return authenticate;
    }
    
    public String smtp()
    {
        return smtp;
    }
    
    public String email()
    {
        return email;
    }
    
    public String nameWithEmailTag()
    {
        // Name N and email E give N<E>; a null part appears as the text null.
        return new StringBuffer().append(name()).append("<").append(email()).append(">").toString();
    }
    
    public String name()
    {
        return name;
    }
    
    public String username()
    {
        return username;
    }
    
    public String password()
    {
        return _password;
    }
    
    public String port()
    {
        return port;
    }
    
    /**
     * The encrypted flag is not written, so a reload reads the password as the stored bytes.
     */
    public PropertyList getAccountInfo()
    {
        PropertyList plist = new PropertyList();
        
        plist.put(EMAIL_SMTP_KEY, smtp);
        plist.put(EMAIL_SMTP_PORT_KEY, port);
        plist.put(EMAIL_AUTHENTICATE_KEY, authenticate);
        plist.put(EMAIL_NAME_KEY, name);
        plist.put(EMAIL_KEY, email);
        plist.put(EMAIL_USERNAME_KEY, username);
        plist.put(EMAIL_PASSWORD_KEY, password);
        
        return plist;
    }
    static Class emailAccountClass;
    /**
     * Used by the static logger setup; a missing class is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className) 
    {
        try
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
