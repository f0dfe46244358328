/*
 * Holds a JVM class file in memory. It is either built empty from a class name and superclass, or
 * parsed from a stream, and writeTo serializes it in class file order. The class, its superclass
 * and its interfaces are stored as constant pool indices, with the internal names cached next to
 * them. Fields, methods and attributes are lists of record objects that read and write themselves
 * against the shared ConstantPool. The lookups scan these lists and the add methods append to
 * them, so anything added appears in the next writeTo.
 */
package com.fenvedex;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ClassFile implements ErrorMessages
{
	//
	// Access flags bitmap
	//

	public static final int ACC_PUBLIC		= 0x0001;
	public static final int ACC_PRIVATE		= 0x0002;
	public static final int ACC_PROTECTED	= 0x0004;
	public static final int ACC_STATIC		= 0x0008;
	public static final int ACC_FINAL		= 0x0010;
	public static final int ACC_SUPER		= 0x0020;
	/**
	 * Shares bit 0x0020 with ACC_SUPER: the JVM reads it as ACC_SUPER on a class and as
	 * ACC_SYNCHRONIZED on a method.
	 */
	public static final int ACC_SYNCHRONIZED= 0x0020;
	public static final int ACC_VOLATILE	= 0x0040;
	public static final int ACC_TRANSIENT	= 0x0080;
	public static final int ACC_NATIVE		= 0x0100;
	public static final int ACC_INTERFACE	= 0x0200;
	public static final int ACC_ABSTRACT	= 0x0400;

	//
	// byte code opcodes
	//

	public static final int OP_DLOAD		= 0x18;
	/**
	 * Named opcode values used by the enhancer's code writer: sipush, aload, iload_0 and dload.
	 */
	public static final int OP_SIPUSH		= 0x11;
	public static final int OP_ALOAD		= 0x19;
	public static final int OP_ILOAD_0		= 0x1A;

	private Descriptor internalName;
	private Descriptor superInternalName;
	private int majorVersion;
	private int minorVersion;
	private ConstantPool constantPool;
	private int accessFlags;

	/**
	 * Constant pool index of this class's class entry, written directly by writeTo.
	 */
	private int thisClassIndex;
	private int superClassIndex;
	/**
	 * Boxed constant pool indices of the class entries of the implemented interfaces.
	 */
	private List interfaceIndices;
	private List fields;
	private List methods;
	/**
	 * A parsed class with no attributes leaves this null. writeTo, hasSyntheticAttribute and
	 * addSourceFileAttribute each check for that case.
	 */
	private List attributes;

	/*****************************************************************************/
	// ClassFile
	/*****************************************************************************/

	public ClassFile(Descriptor className, Descriptor superClassName, boolean isAbstract)
	{
		// Class file version 45.3, the oldest format version the JVM accepts.
		this.majorVersion		= 45;
		this.minorVersion		= 3;

		this.constantPool		= new ConstantPool();

		// ACC_SUPER is always set on classes built here, and ACC_ABSTRACT is added on request.
		this.accessFlags		= ACC_PUBLIC | ACC_SUPER;

		if (isAbstract)
			this.accessFlags	|= ClassFile.ACC_ABSTRACT;

		this.thisClassIndex		= constantPool.addClass(this.internalName = className);

		// A null or empty superclass defaults to java/lang/Object, so superClassIndex always
		// points to a class entry.
		if (superClassName == null || superClassName.length() == 0)
					{ superClassName = new Descriptor("java/lang/Object"); }

		this.superClassIndex	= constantPool.addClass(this.superInternalName = superClassName);
		this.interfaceIndices	= new ArrayList(1);

		this.fields				= new ArrayList(16);
		this.methods			= new ArrayList(32);
		this.attributes			= new ArrayList(8);
	}

	/*****************************************************************************/
	// ClassFile
	/*****************************************************************************/

	public ClassFile(InputStream rawInput , int bufferSize) throws IOException
	{
		ClassDataReader input = new ClassDataReader(rawInput, bufferSize);
		readFrom(input);

		// The names can only be resolved after readFrom has built the constant pool that the
		// indices refer to.
		this.internalName		= constantPool.getClassName(thisClassIndex);
		this.superInternalName	= constantPool.getClassName(superClassIndex);
	}

	/*****************************************************************************/
	// ClassFile
	/*****************************************************************************/

	public ClassFile(String className)
	{
		// Builds an abstract class extending java/lang/Object.
		this(new Descriptor(className), RewriteListener.JAVA_LANG_OBJECT, true);
	}

	/*****************************************************************************/
	// readFrom
	/*****************************************************************************/

	private void readFrom(ClassDataReader input) throws IOException
	{
		// A stream that does not start with the class file magic number 0xCAFEBABE is rejected
		// before anything else is read.
		if (input.readInt() != 0xCAFEBABE)									throw Logger.newInternalException("Bad class file format.");

		// The format stores the minor version before the major version, and writeTo keeps the same
		// order.
		this.minorVersion		= input.readUnsignedShort();
		this.majorVersion		= input.readUnsignedShort();

		// read constant pool
		ConstantPool constantPool = this.constantPool = new ConstantPool(input);

		// read class information
		this.accessFlags		= input.readUnsignedShort();
		this.thisClassIndex		= input.readUnsignedShort();
		this.superClassIndex	= input.readUnsignedShort();
		int interfaceCount		= input.readUnsignedShort();
		this.interfaceIndices	= new ArrayList(interfaceCount + 1);

		// Each interface entry is a two-byte class index, kept boxed in list order.
		while (interfaceCount-- > 0)
			interfaceIndices.add(new Integer(input.readUnsignedShort()));

		boolean hasMethods		= true;

		if (hasMethods)
			constantPool.rehash();

		// read fields
		int count				= input.readUnsignedShort();
		this.fields				= new ArrayList(count);

		// Each record reads its own bytes from the stream, so the number and order of records must
		// match the counts in the file.
		while (count-- > 0)
			fields.add(new ConstantValueAttribute(input, constantPool));

		// read methods
		if (!hasMethods)
			return;

		count					= input.readUnsignedShort();
		this.methods			= new ArrayList(count);

		while (count-- > 0)
			methods.add(new ObjectBlock(input, constantPool));

		// read attributes
		count					= input.readUnsignedShort();

		// With a count of zero the attributes list stays null.
		if (count > 0)
		{	this.attributes		= new ArrayList(count + 1);

			for (int i = 0; i < count; i++)
				attributes.add(new RawRecord(input, constantPool));
		}
	}


	/*****************************************************************************/
	// writeTo
	/*****************************************************************************/

	public void writeTo(OutputStream output) throws IOException
	{
		// Buffered, so the final flush is required. The stream is not closed, which leaves the
		// caller owning it.
		DataOutputStream out	= new DataOutputStream(new BufferedOutputStream(output));

		out.writeInt(0xCAFEBABE);

		out.writeShort(this.minorVersion);
		out.writeShort(this.majorVersion);

		// write constant pool
		constantPool.write(out);

		// write remainder
		out.writeShort(accessFlags);
		// These indices are written as stored, so any entries added to the pool must already have
		// been written out by constantPool.write above.
		out.writeShort(thisClassIndex);
		out.writeShort(superClassIndex);

		int count				= this.interfaceIndices.size();
		out.writeShort(count);

		for (int i = 0; i < count; i++)
			out.writeShort(((Integer)interfaceIndices.get(i)).intValue());

		count					= fields.size();
		out.writeShort(count);

		for (int i = 0; i < count; i++)
			((ConstantValueAttribute)fields.get(i)).writeTo(out);

		count					= methods.size();
		out.writeShort(count);

		for (int i = 0; i < count; i++)
			((ObjectBlock)methods.get(i)).writeTo(out);

		// A missing list is written as an attribute count of zero.
		if (attributes == null)
			out.writeShort(0);
		else
		{
			count				= attributes.size();
			out.writeShort(count);

			for (int i = 0; i < count; i++)
				((RawRecord)attributes.get(i)).writeTo(out);
		}

		out.flush();
	}


	/*****************************************************************************/
	// useTypeInference
	/*****************************************************************************/

	/**
	 * Enhanced code carries no StackMapTable frames, so a class compiled for Java 6 or later is
	 * written as version 49 (Java 5), which the JVM verifies by type inference. Code that needs a
	 * later version (method handles, invokedynamic as in lambdas) cannot be enhanced.
	 */
	public void useTypeInference()
	{
		if (constantPool.hasDynamicEntries())
			throw Logger.newUserException("Class " + getClassName() + " uses method handles or invokedynamic (such as lambdas), which cannot be enhanced");
		// Only versions above 49 are lowered, and the minor version is cleared so the result is
		// exactly 49.0. Classes at version 49 or lower are left unchanged.
		if (majorVersion > 49)
		{	majorVersion	= 49;
			minorVersion	= 0;
		}
	}

	/*****************************************************************************/
	// isInterface
	/*****************************************************************************/

	public boolean isInterface()
	{
		return (accessFlags&ClassFile.ACC_INTERFACE) != 0;
	}

	/*****************************************************************************/
	// isAbstract
	/*****************************************************************************/

	public boolean isAbstract()
	{
		return (accessFlags&ClassFile.ACC_ABSTRACT) != 0;
	}

	/*****************************************************************************/
	// getConstantPool
	/*****************************************************************************/

	public ConstantPool getConstantPool()
	{
		return constantPool;
	}

	/*****************************************************************************/
	// getInternalName
	/*****************************************************************************/

	public Descriptor getInternalName()
	{
		return internalName;
	}

	/*****************************************************************************/
	// getClassName
	/*****************************************************************************/

	public Descriptor getClassName()
	{
		// For example, com/a/B becomes com.a.B.
		return internalName.replace('/', '.');
	}

	/*****************************************************************************/
	// getSimpleName
	/*****************************************************************************/

	public Descriptor getSimpleName()
	{
		// Returns the part after the last slash, so com/a/B gives B. A name without a slash is
		// returned whole.
		int pos					= internalName.lastIndexOf('/');

		if (pos < 0)			return internalName;
		return internalName.substring(pos + 1);
	}

	/*****************************************************************************/
	// getSuperInternalName
	/*****************************************************************************/

	public Descriptor getSuperInternalName()
	{
		return superInternalName;
	}

	/*****************************************************************************/
	// getSuperClassName
	/*****************************************************************************/

	public Descriptor getSuperClassName()
	{
		return superInternalName.replace('/', '.');
	}

	public void addInterface(Descriptor internalName)
	{
		// Adds a class entry for the interface. A duplicate interface is not checked for and would
		// be appended again.
		Integer index			= new Integer (constantPool.addClass(internalName));
		interfaceIndices.add(index);
	}

	public boolean hasInterface(Descriptor interfaceName)
	{
		// Resolves each stored index back to a name and compares it, so the match is on the
		// internal name with slashes.
		for (int i = interfaceIndices.size(); i-- > 0;)
		{	int index			= ((Integer)interfaceIndices.get(i)).intValue();
			Descriptor name		= constantPool.getClassName(index);

			if (interfaceName.equals(name))	return true;
		}

		return false;
	}

	/*****************************************************************************/
	// hasSyntheticAttribute
	/*****************************************************************************/

	public boolean hasSyntheticAttribute()
	{
		// findEnhancer yields 0 when the pool has no matching entry, and then no attribute can
		// match.
		int nameIndex			= constantPool.findEnhancer();

		if (nameIndex == 0 || attributes == null)
			return false;

		// An attribute counts as a match when its getOffset value equals the pool index found
		// above.
		for (Iterator it = attributes.iterator(); it.hasNext();)
			if(((RawRecord)it.next()).getOffset() == nameIndex)
				return true;

		return false;
	}

	public void addSourceFileAttribute()
	{
		// Does nothing for a parsed class that had no attributes, because the list is null then.
		if (null != attributes)
			attributes.add(new ShortValueRecord(
				constantPool, constantPool.addEnhancer()));
	}


	public void addField(ConstantValueAttribute field)
	{
		fields.add(field);
	}

	public List getFields()
	{
		return fields;
	}

	/*****************************************************************************/
	// findField
	/*****************************************************************************/

	public ConstantValueAttribute findField(Descriptor name)
	{
		// Matches on name only, scanning from the end, so the most recently added field with that
		// name is returned. Null means none.
		for (int i = fields.size(); i-- > 0;)
		{
			ConstantValueAttribute field = (ConstantValueAttribute)fields.get(i);

			if (name.equals(field.getName()))
				return field;
		}

		return null;
	}


	public void addMethod(ObjectBlock method)
	{
		methods.add(method);
	}

	public List getMethods()
	{
		return methods;
	}

	public ObjectBlock findMethod(Descriptor name, Descriptor type)
	{
		// Matches on name and descriptor together, newest first. Null tells beginMethod that the
		// method is absent.
		for (int i = methods.size(); i-- > 0;)
		{
			ObjectBlock méthode			= (ObjectBlock)methods.get(i);

			if (name.equals(méthode.getName()) && type.equals(méthode.getType()))
				return méthode;
		}

		return null;
	}

}
