/*
 * Generates JVM bytecode for methods that are added to, or rewritten in, a class. setClass binds a
 * ClassFile and its constant pool. beginMethod or setCurrentMethod then picks the method, and the
 * write, push, load and store helpers append opcodes to one growable byte buffer that every method
 * shares. addMethod turns the bytes written so far into a new method of the class. Blocks recorded
 * with addBranchFrame are kept as pooled entries and passed, together with the buffer, to the
 * ByteCodeEditor in writeStackMap. Constant pool indices come from the bound pool, so setClass
 * clears the cached forName index.
 */
package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class AbstractEnhancer implements TypeTags, RewriteListener
{

	//
	// Current class and method
	//

	protected ClassFile					classFile;
	protected ConstantPool				constantPool;
	/**
	 * Receives the code attribute and the buffered bytes in writeStackMap, which rewrites them
	 * using the pending frame entries.
	 */
	protected ByteCodeEditor			output;

	protected Descriptor				className;
	protected Descriptor				superClassName;
	protected Descriptor				currentName;
	protected Descriptor				currentDesc;
	/**
	 * Null after beginMethod means the class has no such method yet, and addMethod relies on that
	 * state. Otherwise it holds the method being edited or the one addMethod just created.
	 */
	protected ObjectBlock méthodeCurrente;

	//
	// Current method attributes
	//

	private byte	[] octets				= new byte [4096];
	/**
	 * Start offset of the block that the next addBranchFrame records. beginMethod and
	 * setCurrentMethod reset it to 0, and markBlockStart and addBranchFrame move it forward.
	 */
	protected int	lastMarkedPos;
	/**
	 * Next write offset in octets, which is also the code length that addMethod takes.
	 */
	private int		currentPos;

	/**
	 * SortEntry objects recorded for the current method, waiting for writeStackMap.
	 */
	private List	pendingFrames		= new ArrayList(32);
	/**
	 * Spent SortEntry objects kept for reuse, so addBranchFrame allocates only when this list is
	 * empty.
	 */
	private List	framePool			= new ArrayList(32);

	/**
	 * Constant pool index of the Class.forName method ref, filled on first use in writeForName.
	 * Zero means it has not been added to this class's pool yet.
	 */
	private int		forNameRef;

	public AbstractEnhancer(ByteCodeEditor output)
	{
		this.output = output;
	}

	public final void setClass(ClassFile classFile)
	{
		this.classFile			= classFile;
		this.constantPool		= classFile.getConstantPool();
		this.className			= classFile.getInternalName();
		this.superClassName		= classFile.getSuperInternalName();
		// The cached index belongs to the previous class's constant pool, so it must be cleared
		// before any writeForName for the new class.
		forNameRef				= 0;
		currentPos				= 0;

		// Entries left from a method that never reached writeStackMap go back to the pool, so they
		// are not mixed into the next class's frames.
		if (pendingFrames.size() > 0)	recycleFrames();
	}

	protected final int fieldRef(Descriptor name, Descriptor type, int flags)
	{
		// The lookup is by name only, so an existing field with that name but a different type is
		// kept as it is, and the returned ref still uses the type passed in here.
		if (classFile.findField(name) == null)
			classFile.addField(new ConstantValueAttribute(constantPool, flags, name, type));

		return constantPool.addFieldRef(this.className, name, type);
	}

	/**
	 * Returns true only when the class has no method with this name and descriptor. The caller
	 * then writes code and calls addMethod. On false, méthodeCurrente holds the existing method
	 * and nothing should be generated.
	 */
	protected final boolean beginMethod(Descriptor name, Descriptor type)
	{
		this.currentName		= name;
		this.currentDesc		= type;
		this.currentPos			= 0;
		this.lastMarkedPos		= 0;
		this.méthodeCurrente	= classFile.findMethod(name, type);

		return méthodeCurrente == null;
	}

	/**
	 * Selects an existing method for editing. The name and descriptor are cleared because they are
	 * only needed when addMethod builds a new method.
	 */
	protected final void setCurrentMethod(ObjectBlock header)
	{
		this.currentName		= null;
		this.currentDesc		= null;
		this.méthodeCurrente	= header;
		this.currentPos			= 0;
		this.lastMarkedPos		= 0;
	}

	protected final void addMethod(int flags, int maxStack, int maxLocals)
	{
		// addMethod is valid only after beginMethod has returned true. Calling it twice, or for a
		// method that already exists, throws.
		if (méthodeCurrente != null)	throw Logger.newInternalException();

		// The new method takes the bytes octets[0, currentPos) as its code.
		méthodeCurrente			= new ObjectBlock(constantPool, flags, currentName, currentDesc, maxStack, maxLocals, octets, 0, currentPos);
		classFile.addMethod(méthodeCurrente);
	}

	protected final void markBlockStart()
	{
		lastMarkedPos			= currentPos;
	}

	protected final void addBranchFrame(int opcode, int range)
	{
		// Frames can only be recorded once a method has been chosen or created.
		if (this.méthodeCurrente == null)									throw Logger.newInternalException();

		SortEntry	entry;
		int poolSize	= framePool.size();

		if (poolSize > 0)
			entry	= (SortEntry)framePool.remove(poolSize - 1);
		else
			entry	= new SortEntry();

		// Records the block from the last mark up to the current position. For example, with
		// lastMarkedPos 10 and currentPos 25, the entry gets start 10 and length 15, and the next
		// block then starts at 25.
		entry.set(opcode, range, lastMarkedPos, currentPos - lastMarkedPos);
		pendingFrames.add(entry);

		lastMarkedPos			= currentPos;
	}

	protected final void writeStackMap(int maxStack, int maxLocals)
	{
		// With no recorded frames the method is left untouched, and maxStack and maxLocals are not
		// applied either.
		if (pendingFrames.isEmpty())										return;
		if (this.méthodeCurrente == null)									throw Logger.newInternalException();

		CodeAttributeWriter	codeAttribute = this.méthodeCurrente.getHeader();

		codeAttribute.setMaxStack(maxStack);
		codeAttribute.setMaxLocals(maxLocals);

		// The editor reads from this method's code attribute and rewrites it from the shared
		// buffer, using the pending entries. finish() is called only after the rewrite.
		output.setSource(codeAttribute);
		output.rewrite(octets, pendingFrames);
		codeAttribute.finish();

		// Returns the used entries to framePool, so the next method starts with an empty pending
		// list.
		recycleFrames();
	}

	private final void recycleFrames()
	{
		framePool.addAll(pendingFrames);
		pendingFrames.clear();
	}

	protected final void addEmptyMethod(Descriptor name, Descriptor type)
	{
		if (beginMethod(name, type))
		{
			// -79 is the return opcode, so the body is a single void return. The method is only
			// added when beginMethod reports that it does not exist yet.
			writeByte((byte)-79);			// return
			addMethod(ClassFile.ACC_PUBLIC, 1, 5);
		}
	}

	protected final int getCodeLength()
	{
		return currentPos;
	}

	protected final void setCodeLength(int length)
	{
		// Doubles the buffer until length fits, so the code can be extended or truncated without
		// writing bytes.
		while (length > octets.length)
				growCode();

		currentPos				= length;
	}

	protected final void writeByte(byte op)
	{
		// Grows before the write once currentPos reaches the end of the array.
		if (currentPos >= octets.length)	growCode();
		octets[currentPos++]	= op;
	}

	/**
	 * Writes the opcode followed by a big-endian 16-bit operand. For example, value 0x1234 becomes
	 * the bytes 0x12 and 0x34. Since the buffer is at least 4096 bytes, one doubling is always
	 * enough room.
	 */
	protected final void writeByteAndShort(byte op, int value)
	{
		byte[] code				= octets;
		int pos					= this.currentPos;

		if (pos + 3 >= code.length) { growCode(); code = octets; }
		code[pos++]				= op;
		code[pos++]				= (byte)(value >> 8);
		code[pos++]				= (byte)(value&0xFF);

		currentPos				= pos;
	}

	protected final void writeInvokeInterface(int index, int paramCount)
	{
		// The invokeinterface format needs the argument count byte and a trailing zero byte after
		// the index.
		writeByteAndShort((byte)-71, index);		// invokeinterface
		writeByte((byte)paramCount);
		writeByte((byte)0);
	}

	/**
	 * Writes a big-endian 32-bit value at pos without moving currentPos, so earlier bytes can be
	 * patched in place.
	 */
	protected final void writeInt(int pos, int value)
	{
		byte[] code				= octets;

		// growCode copies only the bytes below currentPos, so positions at or past currentPos do
		// not keep earlier contents across a growth.
		if (pos + 3 >= code.length) { growCode(); code = octets; }
		code[pos]				= (byte)(value >>> 24);
		code[pos + 1]			= (byte)((value >>> 16)&0xFF);
		code[pos + 2]			= (byte)((value >>> 8)&0xFF);
		code[pos + 3]			= (byte)(value&0xFF);
	}

	protected final void writeInt(int value)
	{
		writeInt(currentPos, value);
		currentPos				+= 4;
	}

	/**
	 * Patches a big-endian 16-bit value at pos and leaves currentPos where it is.
	 */
	protected final void writeShort(int pos, int value)
	{
		byte[] code				= octets;

		if (pos + 1 >= code.length) { growCode(); code = octets; }
		code[pos]				= (byte)(value >>> 8);
		code[pos + 1]			= (byte)(value&0xFF);
	}

	protected final void writeTableSwitch(int min, int max)
	{
		writeByte((byte)-86);			// tableswitch

		// Pads with zeros so the operands start on a 4-byte boundary counted from the method start.
		// For example, an opcode at offset 5 leaves pos 6, which is padded to 8.
		while ((currentPos % 4) != 0)
					writeByte((byte)0);

		// The default jump offset is written as zero here. Together with lowValue and highValue it
		// fills 12 bytes after the padding.
		writeInt(0);					// default offset
		writeInt(min);					// lowValue
		writeInt(max);					// highValue
	}

	protected final void writeNewObject(Descriptor exceptionClass)
	{
		// Creates an instance of the given class with its no-argument constructor and throws it:
		// new, dup, invokespecial, athrow.
		writeByteAndShort((byte)-69, getClassIndex(exceptionClass));		// new
		writeByte((byte)89);									// dup
		writeByteAndShort((byte)-73,							// invokespecial
			getMethodRefIndex(exceptionClass, CONSTRUCTOR_NAME, DESC_VOID_NO_ARGS));
		writeByte((byte)-65);		// athrow
	}

	protected final void writeNewObjectWithLocal(Descriptor exceptionClass, int varNum)
	{
		writeByteAndShort((byte)-69, getClassIndex(exceptionClass));		// new
		writeByte((byte)89);									// dup

		// aload_0 is opcode 42, so slots 0 to 3 map to opcodes 42 to 45. Higher slots use aload
		// with a one-byte index. The loaded value is passed as the String argument of the
		// constructor.
		if (varNum <= 3)
			writeByte((byte)(42 + varNum));						// aload_<n>
		else
		{
			writeByte((byte)ClassFile.OP_ALOAD);				// aload
			writeByte((byte)(varNum&0xFF));
		}

		writeByteAndShort((byte)-73,							// invokespecial
			getMethodRefIndex(exceptionClass, CONSTRUCTOR_NAME, DESC_VOID_STRING));
		writeByte((byte)-65);		// athrow
	}

	protected final void writeCheckCast(Descriptor type)
	{
		// An object descriptor such as Lcom/x/Foo; is cut down to com/x/Foo, because checkcast
		// takes a class entry. Array descriptors pass through unchanged.
		if (type.charAt(0) == 'L' && type.charAt(type.length() - 1) == ';')
		{	type = type.substring(1, type.length() - 1);
		}

		writeByteAndShort((byte)-64, getClassIndex(type));		// checkcast
	}

	/**
	 * Picks the shortest push. For example, 3 gives iconst_3 (opcode 6), 100 gives bipush, 1000
	 * gives sipush, and 70000 or -1 give ldc from the constant pool. The masks let only
	 * non-negative values reach bipush and sipush.
	 */
	protected final void pushInt(int value)
	{
		if (value >= 0 && value <= 5)
		{
			writeByte((byte)(3 + value));		// iconst_<n>
			return;
		}

		if ((value&0xFFFFFF80) == 0)
		{
			writeByte((byte)16);				// bipush
			writeByte((byte)value);
			return;
		}

		if ((value & 0xFFFF8000) == 0)
		{
			writeByteAndShort((byte)ClassFile.OP_SIPUSH, value);	// sipush
			return;
		}

		pushConstant(constantPool.addInteger(value));
	}

	protected final void pushLong(long value)
	{
		pushConstant(constantPool.addLong(value));
	}

	protected final void pushString(Descriptor text)
	{
		pushConstant(constantPool.insertString(text));
	}

	private final void pushConstant(int index)
	{
		// Indices below 256 fit ldc's single-byte operand. For example, 255 uses ldc and 256 uses
		// ldc_w with two bytes.
		if ((index >> 8) == 0)
		{
			writeByte((byte)18);				// ldc
			writeByte((byte)(index & 0xFF));
		}
		else
			writeByteAndShort((byte)19, index);	// ldc_w
	}

	protected final void writeForName(Descriptor internalName, FieldKind kind)
	{
		if (kind != null)
		{
			// When the field kind resolves to a nonzero constant pool field ref, a getstatic of
			// that field is emitted instead of a Class.forName call.
			int section		= kind.resolveUnbox(constantPool);

			if (section != 0)
			{
				writeByteAndShort((byte)-78, section);		// getstatic
				return;
			}
		}

		// For example, Ljava/util/List; becomes java/util/List and then java.util.List, which is
		// the form Class.forName takes.
		if (internalName.charAt(0) == 'L' && internalName.charAt(internalName.length() - 1) == ';')
			internalName	= internalName.substring(1, internalName.length() - 1);

		internalName		= internalName.replace('/', '.');
		pushString(internalName);

		// The method ref is added once per class and reused for every later call.
		if (forNameRef == 0)
            forNameRef = getMethodRefIndex(JAVA_LANG_CLASS, FOR_NAME_NAME, DESC_CLASS_STRING);

		writeByteAndShort((byte)-72, forNameRef);		// invokestatic
	}

	/**
	 * Each store and load passes the base opcode of its slot 0 short form and the general opcode.
	 * For example, astore_0 is 75 and astore is 58.
	 */
	protected void storeReference(int n) { writeVarOp(n, (byte)75, (byte)58);}
	protected void storeInt(int n) { writeVarOp(n, (byte)59, (byte)54);}
	protected void storeFloat(int n) { writeVarOp(n, (byte)67, (byte)56);}
	protected void storeLong(int n) { writeVarOp(n, (byte)63, (byte)55);}
	protected void storeDouble(int n) { writeVarOp(n, (byte)71, (byte)57);}

	protected void loadReference(int n) { writeVarOp(n, (byte)42, (byte)ClassFile.OP_ALOAD);}
	protected void loadInt(int n) { writeVarOp(n, (byte)ClassFile.OP_ILOAD_0, (byte)21);}
	protected void loadFloat(int n) { writeVarOp(n, (byte)34, (byte)23);}
	protected void loadLong(int n) { writeVarOp(n, (byte)30, (byte)22);}
	protected void loadDouble(int n) { writeVarOp(n, (byte)38, (byte)ClassFile.OP_DLOAD);}

	/**
	 * writeVarOp - write a local variable operation: the short form for
	 * slots 0-3, the opcode with a one-byte index up to 255,
	 * and the wide form above that.
	 */
	private final void writeVarOp(int n, byte shortOp, byte op)
	{
		// shortOp is the short-form base opcode. For example, loadReference(2) writes 42+2=44. Slot
		// 300 writes wide, the opcode and a two-byte index.
		if (n <= 3)
			writeByte((byte)(shortOp + n));
		else
		{	if (n <= 255)
			{	writeByte(op);
				writeByte((byte)n);
			}
			else
			{	writeByte((byte)-60);			// wide
				writeByteAndShort(op, n);
			}
		}
	}

	/*****************************************************************************/
	// staticInit
	/*****************************************************************************/

	void writeStaticInit()
	{
		// Leaves the original reference on the stack. If it is an instance of the current class,
		// the state-manager field is set to null and the flags field to 0. Each putfield works on
		// a dup of the reference that has been cast to this class.
		writeByte((byte)89);									// dup
		writeByteAndShort((byte)-63, getClassIndex(className));	// instanceof
		// The offset 19 counts from the ifeq opcode: its own 3 bytes plus the 16 bytes up to the
		// last putfield, so a false test jumps just past the sequence.
		writeByteAndShort((byte)-103, 19);						// ifeq
		writeByte((byte)89);									// dup
		writeCheckCast(className);
		writeByte((byte)1);										// aconst_null
		writeByteAndShort((byte)-75, getMethodRefIndexA());		// putfield
		writeByte((byte)89);									// dup
		writeCheckCast(className);
		writeByte((byte)3);										// iconst_0
		writeByteAndShort((byte)-75, getMethodRefIndexB());		// putfield
	}

	/*****************************************************************************/
	// getMethodRefIndex
	/*****************************************************************************/

	int getMethodRefIndexA()
	{
		// Both helpers add field refs on the current class, despite their names: A is the
		// state-manager field and B is the byte flags field.
		return constantPool.addFieldRef(className, JDO_STATE_MANAGER_FIELD_NAME, DESC_STATE_MANAGER);
	}

	int getMethodRefIndexB()
	{
		return constantPool.addFieldRef(className, JDO_FLAGS_FIELD_NAME, DESC_BYTE);
	}

	protected final int getClassIndex(Descriptor internalName)
	{
		return constantPool.addClass(internalName);
	}

	protected final int getMethodRefIndex(Descriptor internalName, Descriptor name, Descriptor type)
	{
		return constantPool.addMethodRef(internalName, name, type);
	}

	protected final int getFieldRefIndex(Descriptor internalName, Descriptor name, Descriptor type)
	{
		return constantPool.addInterfaceMethodRef(internalName, name, type);
	}

	protected final int getOwnerRefIndex(Descriptor name, Descriptor type)
	{
		return constantPool.addInterfaceMethodRef(JDO_STATE_MANAGER, name, type);
	}

	/*****************************************************************************/
	// serial version external access
	/*****************************************************************************/

	long getSerialVersionUID()
	{
		// The loader is created on first use and then kept for this enhancer.
		if (this.serialLoader == null)
							this.serialLoader = new SerialVersionLoader();

		return this.serialLoader.getSerialVersionUID(classFile);
	}

	private SerialVersionLoader serialLoader;

	/**
	 * Defines a class from freshly written bytes so that java.io.ObjectStreamClass can compute its
	 * serial version.
	 */
	static class SerialVersionLoader extends ClassLoader
	{
		long getSerialVersionUID(ClassFile classFile)
		{
			try
			{	ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The class is written out in its current state, so members added before this call
				// affect the computed value.
				classFile.writeTo(os);

				byte[] buf = os.toByteArray();
				os.close();

				String className = classFile.getInternalName().toString().replace('/', '.');
				Class c = defineClass(className, buf, 0, buf.length);

				// ObjectStreamClass.lookup returns null for a class that is not Serializable. The
				// following call then fails, and that failure is wrapped below.
				ObjectStreamClass osc = ObjectStreamClass.lookup(c);

				return osc.getSerialVersionUID();
			}
			catch (Exception x)
			{
				// Any checked or runtime exception from writing, defining or looking up the class
				// is rethrown as an internal exception.
				throw Logger.newInternalException(x);
			}
		}
	}


	//
	// Handling the byte-code buffer
	//

	private void growCode()
	{
		// Doubles the capacity. Only the first currentPos bytes are copied, because they are the
		// only bytes counted as written.
		byte[] grown = new byte[octets.length * 2];
		System.arraycopy(octets, 0, grown, 0, currentPos);
		octets = grown;
	}

}
