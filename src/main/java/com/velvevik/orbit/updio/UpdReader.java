/*
 * Reads a binary, token-encoded file of nested parenthesized objects and passes each object and
 * relation to a pluggable Processor. readToken turns bytes into tokens, resolving back-references
 * through a string table and first serving any tokens pushed back with unreadToken. The recursive
 * read methods (readObject, readProperties, readObjectDef, readObjectFormat, readObjectRelation)
 * consume those tokens top-down, and global field formats are kept per type name for the whole
 * read. read() is the entry point: it validates the header first, which fixes the token numbering
 * and whether outer parentheses exist, before any object is parsed. A command-line driver can also
 * dump the token stream as indented text or load files into a database processor.
 */
package com.velvevik.orbit.updio;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.updio.UpdIO.OutputToken;
import com.velvevik.orbit.updio.UpdIO.OutputTokenEncore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Pattern;

public class UpdReader {

	/**
	 * Callback contract for read(): initialize runs once before the file is opened, processObject
	 * runs for each object and its return value becomes the parent of that object's nested
	 * definitions and relations, processRelation runs once per related object name, and complete
	 * runs only when the whole file was read without error.
	 */
	public static abstract class Processor {
		protected UpdReader mReader = null;

		public abstract void initialize();

		public abstract Object processObject(ObjectInfo objectInfo) throws InvalidDataException;

		public abstract void processRelation(RelationInfo relInfo) throws InvalidDataException;

		public abstract void complete();

		public void registerReader(UpdReader reader) {
			mReader = reader;
		}

		public UpdReader getRegisteredReader() {
			return mReader;
		}
	}

	protected File mFile = null;
	protected Processor mProcessor = null;

	protected int mSize = -1;
	protected InputStream mInStream = null;
	/**
	 * Set by validateFileHeader; when true, each token-type byte is reinterpreted through the
	 * OutputTokenEncore ordering before dispatch.
	 */
	protected boolean mEncoreFormat = false;
	/**
	 * Fragment files carry no outer parentheses around the root object, so read() skips
	 * readLeftParen and readRightParen for them.
	 */
	protected boolean mFragmentFile = false;

	/**
	 * Tokens pushed back by unreadToken; readToken pops these before touching the stream, last
	 * pushed first, so several tokens must be pushed in reverse of the order they should be read
	 * again.
	 */
	protected Stack<Token> mPendingToken = new Stack<Token>();
	/**
	 * Every identifier or real read literally is appended here, and later tokens refer back to it
	 * by index; see getString.
	 */
	protected ArrayList<Token> mStringTable = new ArrayList<Token>();
	/**
	 * Global formats keyed by object type name, filled by Gfmt entries and used by readProperties
	 * when an object has no fields of its own.
	 */
	protected HashMap<String, ArrayList<Field>> mObjectDefs = new HashMap<String, ArrayList<Field>>();

	public UpdReader(File f, Processor proc) {
		mFile = f;
		mProcessor = proc;
	}

	/**
	 * Runs the whole parse and returns false after logging on a missing file, an IO error or
	 * malformed data; try-with-resources closes the stream in every case, and complete() is
	 * skipped on failure.
	 */
	public boolean read() {
		mProcessor.initialize();
		try (BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(mFile))) {
			mInStream = inStream;
			mSize = mInStream.available();
			validateFileHeader();
			if (!mFragmentFile) {
				readLeftParen();
			}
			readObject(null, null, null); // the root object is non-typed
			if (!mFragmentFile) {
				readRightParen();
			}
		} catch (FileNotFoundException e) {
			ALog.logError(e, "File '%s' not found.", new Object[] { mFile.getPath() });
			return false;
		} catch (IOException e) {
			ALog.logError(e, "Error reading file '%s' (%s).", new Object[] { mFile.getPath(),
					e.getLocalizedMessage() });
			return false;
		} catch (InvalidDataException e) {
			// The exception message is appended only when there is one, giving e.g. "Error reading
			// file 'a.upd'. Expected right parenthesis."
			String msg = String.format("Error reading file '%s'.", mFile.getPath());
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				msg = String.format("%s %s.", msg, e.getMessage());
			}
			ALog.logError(e, msg);
			return false;
		}
		mProcessor.complete();
		return true;
	}

	/**
	 * Parses one object: an optional type name unless objectTypeName is given, then its
	 * properties, then any number of "(Def ...)" or "(Ref ...)" children; fieldDefs, if given, is
	 * a local format attached to the object.
	 */
	protected void readObject(Object parent, String objectTypeName, ArrayList<Field> fieldDefs)
			throws InvalidDataException {
		String name = objectTypeName;
		// Without a caller-supplied type, a leading identifier is taken as the type; any other
		// token is pushed back and the object stays untyped, with a null name.
		if (name == null) {
			Token token = readToken();
			if (token.getType() == OutputToken.ot_identifier) {
				name = token.getStr();
			} else {
				unreadToken(token);
			}
		}
		ObjectInfo objInfo = new ObjectInfo(parent, name, fieldDefs);
		readProperties(objInfo);
		// The processor's result becomes the parent for every nested definition and relation
		// below.
		Object clientObject = processObject(objInfo);
		Token token = readToken();
		// The loop ends on the first token that is not a left parenthesis; that token is consumed
		// here, not pushed back.
		while (token.getType() == OutputToken.ot_left_par) {
			Token nextToken = readToken();
			if (nextToken.getType() != OutputToken.ot_identifier) {
				throw new InvalidDataException("Error reading input object, expected identifier after opening parenthesis");
			}
			switch (nextToken.getIdentifierType()) {
			case kw_def:
				readObjectDef(clientObject);
				break;
			case kw_ref:
				readObjectRelation(clientObject);
				break;
			default:
				throw new InvalidDataException("Error reading input object, expected Ref or Def");
			}
			token = readToken();
		}
	}

	/**
	 * Single hook between parsing and the processor; subclasses can override it to intercept
	 * objects.
	 */
	protected Object processObject(ObjectInfo objectInfo) throws InvalidDataException {
		return mProcessor.processObject(objectInfo);
	}

	/**
	 * The parent argument is not passed on, since relInfo already carries it.
	 */
	protected void processRelation(RelationInfo relInfo, Object parent) throws InvalidDataException {
		mProcessor.processRelation(relInfo);
	}

	/**
	 * Reads the rest of a Ref entry after "(Ref": an optional "(Rel name)", the related type, then
	 * one or more related names; e.g. "Pin a b )" gives two processRelation calls with mRelObjName
	 * "a" and then "b".
	 */
	protected void readObjectRelation(Object parent) throws InvalidDataException {
		RelationInfo relInfo = readRelationSpec(parent);
		Token token = readToken();
		relInfo.mRelObjType = token.getStr();
		token = readToken();
		while (token.getType() == OutputToken.ot_identifier || token.getType() == OutputToken.ot_real) {
			relInfo.mRelObjName = token.getStr();
			// The same RelationInfo instance is overwritten for each name, so a processor that
			// keeps it must copy it, for example with the copy constructor.
			processRelation(relInfo, parent);
			token = readToken();
		}
		// The token that ends the name list must be the closing parenthesis.
		if (token.getType() != OutputToken.ot_right_par) {
			throw new InvalidDataException("Expected right parenthesis while reading relation");
		}
	}

	/**
	 * One relation edge handed to the processor: optional relation name, related object type and
	 * name, and the parent client object.
	 */
	protected static class RelationInfo {
		String mRelName;
		String mRelObjType;
		String mRelObjName;
		Object mParent;

		public RelationInfo() {
		}

		public RelationInfo(RelationInfo other) {
			mRelName = other.mRelName;
			mRelObjType = other.mRelObjType;
			mRelObjName = other.mRelObjName;
			mParent = other.mParent;
		}

		public String getDescription() {
			return String.format("Relation (%s); Parent %s; Related object: %s '%s'", mRelName, mParent, mRelObjType,
					mRelObjName);
		}
	}

	/**
	 * Reads the optional "(Rel name)" prefix; if the next token is not a left parenthesis it is
	 * pushed back and mRelName stays null.
	 */
	protected RelationInfo readRelationSpec(Object parent) throws InvalidDataException {
		RelationInfo relInfo = new RelationInfo();
		relInfo.mParent = parent;
		Token t = readToken();
		if (t.getType() == OutputToken.ot_left_par) {
			t = readToken();
			// getIdentifierType returns null for non-identifier tokens, so only an identifier
			// spelled exactly "Rel" passes.
			if (t.getIdentifierType() != KeyWord.kw_rel) {
				throw new InvalidDataException("Expected 'Rel' keyword");
			}
			t = readToken();
			if (t.getType() != OutputToken.ot_identifier) {
				throw new InvalidDataException("Expected identifier");
			} else {
				relInfo.mRelName = t.getStr();
			}
			t = readToken();
			if (t.getType() != OutputToken.ot_right_par) {
				throw new InvalidDataException("Expected right parenthesis");
			}
			return relInfo;
		} else {
			unreadToken(t);
			return relInfo;
		}
	}

	/**
	 * Reads the body of a Def entry after "(Def": an optional parenthesized group that is skipped,
	 * the type name, then parenthesized entries that are either a Gfmt/Lfmt format or instances of
	 * that type; returns the local format if one was read, otherwise null.
	 */
	protected ArrayList<Field> readObjectDef(Object parent) throws InvalidDataException {
		ArrayList<Field> res = null;
		OutputToken type;
		Token token = readToken();

		// The leading group is skipped token by token up to the first right parenthesis; its
		// contents are not interpreted.
		if (token.getType() == OutputToken.ot_left_par) {
			Token t2 = readToken();
			while (t2.getType() != OutputToken.ot_right_par) {
				t2 = readToken();
			}
			token = readToken();
		}

		// The text of whatever token comes next is taken as the type name, regardless of its token
		// type.
		String objectTypeName = token.getStr();
		while (true) {
			Token t = readToken();
			type = t.getType();
			KeyWord kw = t.getIdentifierType();
			// Each pass handles one parenthesized entry; the first token that is not a left
			// parenthesis ends the definition and must be its right parenthesis.
			if (type == OutputToken.ot_left_par) {
				Token typeToken = readToken();
				kw = typeToken.getIdentifierType();
				// The keyword is pushed back because readObjectFormat reads it itself to tell
				// global from local.
				if (kw == KeyWord.kw_gfmt || kw == KeyWord.kw_lfmt) {
					unreadToken(typeToken);
					res = readObjectFormat(objectTypeName);
				} else if (t.getType() == OutputToken.ot_right_par) {
					ObjectInfo objInfo = new ObjectInfo(parent, objectTypeName);
					processObject(objInfo);
				} else if (res == null) {
					unreadToken(typeToken);
					readObject(parent, objectTypeName, null);
				} else {
					if (t.getType() == OutputToken.ot_left_par) {
						throw new InvalidDataException("Expected identifier");
					}
					unreadToken(t);
					readObject(parent, null, res);
				}
			} else {
				break;
			}
		}
		if (type != OutputToken.ot_right_par) {
			throw new InvalidDataException("Expected right parenthesis");
		}
		return res;
	}

	/**
	 * Reads the Gfmt or Lfmt keyword and the field list up to the right parenthesis; a global
	 * format is stored in mObjectDefs under objTypeName and null is returned, while a local format
	 * is returned and not stored.
	 */
	protected ArrayList<Field> readObjectFormat(String objTypeName) throws InvalidDataException {
		KeyWord fmt;
		boolean global = false;
		ArrayList<Field> res = null; // if local format
		ArrayList<Field> fields = null; // will point to the global or local format
										// list

		Token token = readToken();
		fmt = token.getIdentifierType();
		if (fmt == KeyWord.kw_lfmt) {
			global = false;
		} else if (fmt == KeyWord.kw_gfmt) {
			global = true;
		} else {
			throw new InvalidDataException("Expected format");
		}

		if (global) { // check for global format
			// An existing global list is cleared and refilled in place rather than replaced, so
			// the map keeps the same list instance.
			fields = mObjectDefs.get(objTypeName);
			if (fields == null) { // no global format
				fields = new ArrayList<Field>();
				mObjectDefs.put(objTypeName, fields);
			} else {
				fields.clear();
			}
		} else { // local format
			fields = new ArrayList<Field>();
			res = fields;
		}

		Token t;
		while (true) {
			t = readToken();
			KeyWord type;
			type = t.getIdentifierType();
			// Name or a plain identifier is itself the field name, while Int, Real and Str are
			// type keywords followed by a separate name token; e.g. "Int width label )" gives
			// fields (kw_int, "width") and (tt_identifier, "label").
			if (type == KeyWord.kw_name || type == KeyWord.tt_identifier || type == KeyWord.kw_int
					|| type == KeyWord.kw_real || type == KeyWord.kw_str) {
				Field field = new Field();
				field.mType = type;
				if (type == KeyWord.kw_int || type == KeyWord.kw_real || type == KeyWord.kw_str) {
					t = readToken();
				}
				field.mName = t.getStr();
				fields.add(field);
			} else {
				break;
			}
		}
		// Any token that is not a field entry ends the list and must be the right parenthesis;
		// non-identifier tokens map to a null keyword, so they also end the list.
		if (t.getType() != OutputToken.ot_right_par) {
			throw new InvalidDataException("Expected right parenthesis.");
		}
		return res;
	}

	/**
	 * One column of a format: its declared keyword type and name.
	 */
	public static class Field {
		KeyWord mType;
		String mName;
	}

	/**
	 * A named, optionally typed value; short properties from readProperties carry only a value,
	 * while long ones from readLongProperty also carry a name and type.
	 */
	public static class Property {
		KeyWord mType;
		String mName;
		// a property value can be a string or an enumeration
		// the first value is stored in mVal, any further values
		// are stored in mAdditional
		String mVal;
		ArrayList<String> mAdditional;

		public Property() {
		}

		/**
		 * Adding "a", "b", "c" leaves mVal "a" and mAdditional ["b", "c"]; the list is created
		 * only on the second value.
		 */
		public void addVal(String val) {
			if (mVal == null) {
				mVal = val;
			} else {
				if (mAdditional == null) {
					mAdditional = new ArrayList<String>();
				}
				mAdditional.add(val);
			}
		}

		@Override
		public String toString() {
			String addDesc = mAdditional == null ? "null" : String.format("%d (%s)", mAdditional.size(),
					mAdditional.toString());
			return super.toString() + String.format(" [%s, %s, %s, %s]", mType, mName, mVal, addDesc);
		}
	}

	/**
	 * Everything parsed for one object before it reaches the processor.
	 */
	public static class ObjectInfo {
		// an object may have a structured part, that is, a series of fields, or
		// a set of key-value pairs
		String mObjectType;
		ArrayList<Field> mFields = null;
		ArrayList<Property> mProperties = new ArrayList<Property>();
		Object mParent;

		public ObjectInfo(Object parent, String objectType) {
			this(parent, objectType, null);
		}

		/**
		 * fields may be null; readProperties then fills it from the global format of objectType,
		 * if one exists.
		 */
		public ObjectInfo(Object parent, String objectType, ArrayList<Field> fields) {
			mParent = parent;
			mObjectType = objectType;
			mFields = fields;
		}

		/**
		 * Multi-line text listing type, fields and properties, printed by FileOutProcessor.
		 */
		public String getDescription() {
			StringBuffer desc = new StringBuffer("Object of type '" + mObjectType + "'\n");
			if (mFields != null && mFields.size() > 0) {
				desc.append("--- Fields ---\n");
				for (Field f : mFields) {
					desc.append(String.format("%s: %s\n", f.mName, f.mType));
				}
			}
			if (mProperties.size() > 0) {
				desc.append("--- Properties ---\n");
				for (Property p : mProperties) {
					desc.append(String.format("%s (%s): '%s'", p.mName, p.mType, p.mVal));
					if (p.mAdditional != null) {
						for (String s : p.mAdditional) {
							desc.append(", '" + s + "'");
						}
					}
					desc.append("\n");
				}
			}
			return desc.toString();
		}

	}

	// property value can be an identifier, conform real or integer
	protected void readVals(Property property, int count) throws InvalidDataException {
		int cur = 0;
		// With a negative count, this reads values only while they are integer or real tokens and
		// pushes back the first other token; with count zero or more, it reads exactly count
		// tokens of any kind except parentheses.
		while (count < 0 || cur < count) {
			Token token = readToken();
			if (count >= 0 || token.mType.isInt() || token.mType.isReal()) {
				if (token.mType != OutputToken.ot_left_par && token.mType != OutputToken.ot_right_par) {
					property.addVal(token.getStr());
					++cur;
				} else {
					throw new InvalidDataException("Found parenthesis while expecting values.");
				}
			} else {
				unreadToken(token);
				break;
			}
		}
	}

	/**
	 * Reads bare value tokens up to the first parenthesis, each becoming an unnamed Property, then
	 * parenthesized long properties; the token that ends the properties is left for the caller.
	 */
	protected void readProperties(ObjectInfo objInfo) throws InvalidDataException {
		Token token = null;
		OutputToken type;
		KeyWord kw;
		token = readToken();
		type = token.getType();
		kw = token.getIdentifierType();
		// An object that starts directly with a Def or Ref child has no properties; the token is
		// pushed back and mFields is left untouched.
		if (kw == KeyWord.kw_def || kw == KeyWord.kw_ref) {
			unreadToken(token);
			return;
		}

		// An object without a local format picks up the global one registered for its type, which
		// may be null.
		if (objInfo.mFields == null) {
			objInfo.mFields = mObjectDefs.get(objInfo.mObjectType);
		}

		while (type != OutputToken.ot_left_par && type != OutputToken.ot_right_par) {
			Property p = new Property();
			p.addVal(token.getStr());
			objInfo.mProperties.add(p);
			token = readToken();
			// readToken returns null at end of file, and getType on null would throw.
			if (token == null) {
				throw new InvalidDataException("Unexpected end of tokens");
			}
			type = token.getType();
			kw = token.getIdentifierType();
		}

		// A left parenthesis followed by an ordinary identifier, or by an Int, Real or Str
		// keyword, opens a long property; anything else, such as Def or Ref, ends the property
		// list.
		while (token.getType() == OutputToken.ot_left_par) {
			Token tempToken = readToken();
			// The peeked token is pushed back at once, so readLongProperty reads it again as the
			// type or the name.
			unreadToken(tempToken);
			KeyWord tkw = tempToken.getIdentifierType();
			if (tkw == KeyWord.tt_identifier || tkw == KeyWord.kw_int || tkw == KeyWord.kw_real
					|| tkw == KeyWord.kw_str) {
				// this is not a field list
				Property p = readLongProperty();
				objInfo.mProperties.add(p);
				token = readToken();
				if (token.getType() != OutputToken.ot_right_par) {
					throw new InvalidDataException("Expected right parenthesis to close property, found '"
							+ token.getStr() + "'");
				}
			} else {
				break; // field list is complete
			}
			token = readToken();
		}

		// After a break, the peeked token is already on the stack and this pushes the left
		// parenthesis above it, so they are read again in file order: "(" and then the keyword.
		unreadToken(token);
	}

	/**
	 * Reads an optional Int, Real or Str keyword, a name and its values after the opening
	 * parenthesis, e.g. "Real width 2.5 )" gives kw_real, "width" and mVal "2.5"; a missing
	 * keyword leaves mType tt_unknown, and the closing parenthesis is pushed back for
	 * readProperties to check.
	 */
	protected Property readLongProperty() throws InvalidDataException {
		Property result = new Property();
		Token typeToken;
		typeToken = readToken();
		result.mType = typeToken.getIdentifierType();
		switch (result.mType) {
		case kw_int:
		case kw_real:
		case kw_str:
			break;
		default:
			unreadToken(typeToken);
			result.mType = KeyWord.tt_unknown;
			break;
		}

		Token name = readToken();
		if (name.getType() != OutputToken.ot_identifier) {
			throw new InvalidDataException("Invalid data for property name");
		}
		result.mName = name.getStr();

		// Values accept any token except parentheses; a nested left parenthesis is rejected.
		while (true) {
			Token token = readToken();
			if (token.getType() == OutputToken.ot_right_par) {
				unreadToken(token);
				break;
			} else if (token.getType() == OutputToken.ot_left_par) {
				throw new InvalidDataException("Unexpected left parenthesis while reading property value.");
			} else {
				result.addVal(token.getStr());
			}
		}

		return result;
	}

	/**
	 * Reads the header, a magic number then "( fileType version", and sets mEncoreFormat and
	 * mFragmentFile; the parenthesis opened here is not closed by this method.
	 */
	protected void validateFileHeader() throws InvalidDataException {
		// The magic token is decoded with the default numbering, since mEncoreFormat is still
		// false at this point; only the two values below are accepted.
		long magic = readInt(); // read the magic number
		if (magic == 1431655765L) {
			mEncoreFormat = true;
		} else if (magic == 2004318071L) {
			mEncoreFormat = false;
		} else {
			throw new InvalidDataException();
		}

		readLeftParen();

		String fileType = readIdentifier();
		String version = readIdentifier();

		// check type
		if (fileType.equals("navigator_data")
				|| fileType.equals("Navigator_Data") // capital
				// N
				// for
				// "Navigator"
				// !
				|| fileType.equals("VELVEVIK_UPD_Data")
				|| fileType.equals("VELVEVIK_UPD_data")) {
			// valid
		} else if (fileType.equals("navigator_fragment")
				|| fileType.equals("VELVEVIK_UPD_fragment")) {
			// valid
			mFragmentFile = true;
		} else {
			// invalid
			throw new InvalidDataException("Invalid file type");
		}

		// the file version may begin with a slash or backslash. In this case,
		// assume that the version is 2.0
		if (version.charAt(0) == '/' || version.charAt(0) == '\\') {
			// A version that starts with a slash or backslash is treated as 2.0.
			version = "2.0";
		}

		// check version
		float fileVersion = Float.parseFloat(version);
		// Versions are compared as floats, so "7.10" parses to 7.1 and is accepted, while "7.3" is
		// rejected as newer than 7.2.
		float progVersion = Float.parseFloat("7.2");
		if (fileVersion > progVersion) {
			throw new InvalidDataException("Invalid file version, newer than program version");
		}
	}

	/** Reads an integer token from the input stream. */
	public long readInt() throws InvalidDataException {
		// Integer tokens parse directly, while real tokens and identifiers parse as doubles and
		// are rounded, e.g. "2.5" gives 3; any other token type throws.
		Token tok = readToken();
		UpdIO.OutputToken type = tok.getType();
		if (type.isInt()) {
			return Integer.parseInt(tok.getStr());
		} else if (type.isReal() || type == OutputToken.ot_identifier) {
			return Math.round(Double.parseDouble(tok.getStr()));
		}
		throw new InvalidDataException();
	}

	/** Reads an identifier from the input stream. */
	public String readIdentifier() throws InvalidDataException {
		Token tok = readToken();
		if (tok.getType() == OutputToken.ot_identifier) {
			return tok.getStr();
		}
		String msg = String.format("Expected identifier, found '%s'", tok.getStr());
		throw new InvalidDataException(msg);
	}

	/** Reads a left parenthesis from the input stream. */
	public void readLeftParen() throws InvalidDataException {
		Token tok = readToken();
		if (tok.getType() == OutputToken.ot_left_par) {
			return;
		}
		throw new InvalidDataException();
	}

	/** Reads a right parenthesis from the input stream. */
	public void readRightParen() throws InvalidDataException {
		Token tok = readToken();
		if (tok.getType() == OutputToken.ot_right_par) {
			return;
		}
		throw new InvalidDataException();
	}

	protected void unreadToken(Token t) {
		mPendingToken.push(t);
	}

	/** Reads a token from the input stream. */
	protected Token readToken() {
		Token token = null;

		// Pushed-back tokens take precedence; they were already decoded, so they are not added to
		// the string table again.
		if (!mPendingToken.empty()) {
			return mPendingToken.pop();
		}

		try {
			int byteVal = mInStream.read();
			// At end of file this logs and returns null rather than throwing.
			if (byteVal == -1) {
				ALog.logError("Error reading from file '%s', unexpected end of file.", mFile.getPath());
				return null;
			}

			// Byte values from the ordinal of ot_id_real_0 upward are one-byte string table
			// references; the index is the byte minus that ordinal, so the ordinal itself means
			// entry 0.
			if (byteVal >= OutputToken.ot_id_real_0.ordinal()) {
				int code = byteVal - OutputToken.ot_id_real_0.ordinal();
				token = getString(code);
			} else {
				// Smaller bytes name a token type by ordinal; in Encore format that ordinal is
				// reread in OutputTokenEncore order and converted back, so the same byte can mean
				// a different type.
				OutputToken type = OutputToken.values()[byteVal];
				if (mEncoreFormat) {
					type = ConvertOutputToken(OutputTokenEncore.values()[type.ordinal()]);
				}
				StringBuffer buf = new StringBuffer();
				long intVal = 0;
				switch (type) {
				case ot_eof:
					// format reads "end of file" here
					break;
				case ot_identifier:
				case ot_real:
					// the last character of the string has the high bit set
					while (true) {
						byteVal = mInStream.read();
						buf.append((char) (byteVal & 0x7F));
						if ((byteVal & 0x80) != 0) {
							break;
						}
					}
					token = new Token(buf.toString(), type);
					// Storing the token gives it the next table index, which later reference bytes
					// use to repeat it without its characters.
					saveString(token); // we only save real and identifier
					break;
				case ot_left_par:
					token = new Token("(", type);
					break;
				case ot_right_par:
					token = new Token(")", type);
					break;
				case ot_pos_int_1:
				case ot_pos_int_2:
				case ot_pos_int_3:
				case ot_pos_int_4:
					// The payload length is the distance from ot_pos_int_1 plus one, and the
					// result is typed ot_pos_int_4 whatever its width.
					intVal = readBinaryInteger(type, OutputToken.ot_pos_int_1);
					type = OutputToken.ot_pos_int_4;
					token = new Token("" + intVal, type);
					break;
				case ot_neg_int_1:
				case ot_neg_int_2:
				case ot_neg_int_3:
				case ot_neg_int_4:
					// Negative integers store their magnitude and are negated here, e.g.
					// ot_neg_int_1 with byte 5 gives "-5"; they are also typed ot_pos_int_4, so
					// the sign lives only in the text.
					intVal = -readBinaryInteger(type, OutputToken.ot_neg_int_1);
					type = OutputToken.ot_pos_int_4;
					token = new Token("" + intVal, type);
					break;
				case ot_id_real_1:
				case ot_id_real_2:
				case ot_id_real_3:
				case ot_id_real_4:
					// Multi-byte references continue where one-byte ones end: with N the ordinal
					// of ot_id_real_0, a single byte covers indices 0 to 255 − N, and a stored
					// value v maps to v + 256 − N, so v = 0 is the first index after that range.
					int code = (int) readBinaryInteger(type, OutputToken.ot_id_real_1);
					code -= (OutputToken.ot_id_real_0.ordinal() - 0x100);
					token = getString(code);
					break;
				default:
					// An unknown type byte is logged and null is returned, as at end of file.
					ALog.logError(new IOException("Invalid file"), "Invalid byte in input (%d) from file '%s'.\n",
							byteVal, mFile.getPath());
					break;
				} // switch (type)
			} // after value less than id_real_0
		} catch (IOException ioe) {
			// IO errors are logged and also yield a null token.
			ALog.logError(ioe, "Error reading from file '%s'.", mFile.getPath());
		}

		if (token != null && !token.getStr().contains("package") && token.getStr().contains("partition")) {
			// this is just a breakpoint
		}
		return token;
	}

	/**
	 * Shared token returned for out-of-range references, so a bad index yields a readable
	 * placeholder instead of an exception.
	 */
	protected static final Token INVALID_STRTBL_ITEM = new Token("[INVALID CODE]", OutputToken.ot_identifier);

	/** Returns the code-th string in the string table. */
	protected Token getString(int code) {
		if (0 <= code && code < mStringTable.size()) {
			return mStringTable.get(code);
		}
		return INVALID_STRTBL_ITEM;
	}

	/** Inserts an entry in the string table, returns the index. */
	protected int saveString(Token entry) {
		mStringTable.add(entry);
		return mStringTable.size() - 1;
	}

	/**
	 * Maps a default token type to its Encore counterpart: the four structural types by name, all
	 * others by equal ordinal.
	 */
	public static OutputTokenEncore OutputTokenEncore(OutputToken tok) {
		OutputTokenEncore ans = OutputTokenEncore.ote_eof;

		switch (tok) {
		case ot_identifier:
			ans = OutputTokenEncore.ote_identifier;
			break;
		case ot_real:
			ans = OutputTokenEncore.ote_real;
			break;
		case ot_left_par:
			ans = OutputTokenEncore.ote_left_par;
			break;
		case ot_right_par:
			ans = OutputTokenEncore.ote_right_par;
			break;
		default:
			int value = tok.ordinal();
			ans = OutputTokenEncore.values()[value];
		}
		return ans;
	}

	/**
	 * Maps an Encore token type back to the default numbering, by name for the four structural
	 * types and by equal ordinal otherwise, so readToken can use one switch for both formats.
	 */
	public static OutputToken ConvertOutputToken(OutputTokenEncore tok) {
		OutputToken ans = OutputToken.ot_eof;

		switch (tok) {
		case ote_left_par:
			ans = OutputToken.ot_left_par;
			break;
		case ote_right_par:
			ans = OutputToken.ot_right_par;
			break;
		case ote_identifier:
			ans = OutputToken.ot_identifier;
			break;
		case ote_real:
			ans = OutputToken.ot_real;
			break;
		default:
			int value = tok.ordinal();
			ans = OutputToken.values()[value];
		}
		return ans;
	}

	/**
	 * Reads a little-endian unsigned integer whose byte count is the type's distance from
	 * baseToken plus one, so the four width constants must be consecutive; e.g. ot_pos_int_2 with
	 * bytes 0x34, 0x12 gives 0x1234 = 4660.
	 */
	public long readBinaryInteger(OutputToken type, OutputToken baseToken) throws IOException {
		int len = type.ordinal() - baseToken.ordinal() + 1;
		long value = 0;
		int shift = 0;
		while (len > 0) {
			value += (long) mInStream.read() << shift;
			--len;
			shift += 8;
		}
		return value;
	}

	/**
	 * Keywords and token categories, each with the exact text that getIdentifierType matches.
	 */
	public enum KeyWord {
		kw_def("Def"),
		kw_gfmt("Gfmt"),
		kw_int("Int"),
		kw_lfmt("Lfmt"),
		kw_name("Name"),
		kw_real("Real"),
		kw_ref("Ref"),
		kw_rel("Rel"),
		kw_str("Str"),
		tt_eof("endoffile"),
		tt_space("space"),
		tt_identifier("identifier"),
		tt_integer("integer"),
		tt_real("real"),
		tt_left_par("("),
		tt_right_par(")"),
		tt_unknown("unknowntoken");

		private final String mKey;

		private KeyWord(String key) {
			mKey = key;
		}
	}

	/**
	 * Built once from every constant's text; matching is case-sensitive, so "Def" is kw_def while
	 * "def" is a plain tt_identifier.
	 */
	protected static final HashMap<String, KeyWord> KeyWords = new HashMap<String, KeyWord>();
	static {
		for (KeyWord kw : KeyWord.values()) {
			KeyWords.put(kw.mKey, kw);
		}
	}

	/**
	 * A decoded token: its text and its type; integer tokens keep their value as decimal text.
	 */
	protected static class Token {
		String mStr;
		OutputToken mType;

		public Token(String str, OutputToken type) {
			mStr = str;
			mType = type;
		}

		public void setStr(String str) {
			mStr = str;
		}

		public String getStr() {
			return mStr;
		}

		public void setType(OutputToken type) {
			mType = type;
		}

		public OutputToken getType() {
			return mType;
		}

		/**
		 * Returns null for each non-identifier token, so keyword comparisons on parentheses or
		 * numbers are false; identifiers not in KeyWords report tt_identifier.
		 */
		public KeyWord getIdentifierType() {
			if (mType != OutputToken.ot_identifier) {
				return null;
			}
			KeyWord kw = KeyWords.get(getStr());
			return (kw != null ? kw : KeyWord.tt_identifier);
		}
	}

	/**
	 * Checked exception for malformed input; read() catches it and turns it into a logged false
	 * result.
	 */
	protected static class InvalidDataException extends Exception {

		public InvalidDataException() {
			super();
		}

		public InvalidDataException(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidDataException(String message) {
			super(message);
		}

		public InvalidDataException(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * Prints each object's description and each relation as text, to the given file or to standard
	 * output when outfile is null.
	 */
	protected static class FileOutProcessor extends Processor {
		protected PrintStream mOut = System.out;

		public FileOutProcessor(String outfile) throws FileNotFoundException {
			if (outfile != null) {
				File f = new File(outfile);
				mOut = new PrintStream(f);
			}
		}

		@Override
		public void initialize() {
		}

		@Override
		public Object processObject(ObjectInfo objectInfo) {
			mOut.println(objectInfo.getDescription());
			final ObjectInfo temp = objectInfo;
			// The returned object becomes the parent of nested definitions and relations, so its
			// toString, the type name plus the first property value, is what relation lines print
			// for the parent.
			return new Object() {
				@Override
				public String toString() {
					String desc = (temp.mProperties.size() > 0 ? temp.mProperties.get(0).mVal : "");
					return String.format("%s '%s'", temp.mObjectType, desc);
				}
			};
		}

		@Override
		public void processRelation(RelationInfo relInfo) {
			// println on a string ending in "\n" leaves a blank line after each relation.
			mOut.println(String.format("%s is related to: %s\n", relInfo.mParent, relInfo.getDescription()));
		}

		@Override
		public void complete() {
		}
	}

	protected static class StdOutProcessor extends FileOutProcessor {
		public StdOutProcessor() throws FileNotFoundException {
			super(null);
		}
	}

	/**
	 * Starts a new line indented by indent tabs; a negative indent writes no tabs.
	 */
	protected void newline(FileWriter writer, int indent) throws IOException {
		writer.write('\n');
		for (int i = 0; i < indent; ++i) {
			writer.write('\t');
		}
	}

	/**
	 * Writes the raw token stream of mFile to path as indented text, without checking the header
	 * or parsing objects; mEncoreFormat is not set here, so a new reader decodes with the default
	 * numbering.
	 */
	protected void c2a(String path) {
		File outFile = new File(path);
		int indent = 0;
		// Identifiers made only of letters, digits and underscores are written bare; all others
		// are quoted.
		Pattern idNoQuote = Pattern.compile("[\\p{Alnum}_]*");

		try (FileInputStream fis = new FileInputStream(mFile); FileWriter writer = new FileWriter(outFile);) {
			mInStream = new BufferedInputStream(fis);
			mSize = mInStream.available();
			Token magicToken = readToken();
			// An integer header is logged in hexadecimal.
			if (magicToken.mType.isInt()) {
				ALog.logInfo("Header token: %X", Integer.parseInt(magicToken.mStr));
			} else {
				ALog.logInfo("Header token: %s", magicToken.mStr);
			}
			// Reads until the buffered stream reports no bytes left; null tokens from bad bytes
			// are skipped.
			while (mInStream.available() > 0) {
				Token t = readToken();
				if (t == null) {
					continue;
				}
				// Parentheses get their own lines: "(" starts at the current indent and indents
				// what follows, while ")" first drops one level.
				if (t.getType() == OutputToken.ot_left_par) {
					newline(writer, indent);
				} else if (t.getType() == OutputToken.ot_right_par) {
					newline(writer, --indent);
				}
				String text = t.getStr();
				if (t.getType() == OutputToken.ot_identifier) {
					// Empty identifiers and those starting with NUL are shown as '', and a lone
					// quote is wrapped in double quotes so it is not confused with the quoting.
					if (text.length() == 0 || text.charAt(0) == '\0') {
						writer.write("''");
					} else if (idNoQuote.matcher(text).matches()) {
						writer.write(text);
					} else if (text.equals("'")) {
						writer.write("\"'\"");
					} else {
						writer.write("'" + text + "'");
					}
				} else {
					writer.write(text);
				}
				if (t.getType() == OutputToken.ot_left_par) {
					newline(writer, ++indent);
				} else if (t.getType() == OutputToken.ot_right_par) {
					newline(writer, indent);
				} else {
					writer.write(' ');
				}
			}
			writer.close();
		} catch (FileNotFoundException e) {
			ALog.logError(e, "File '%s' not found.", mFile.getPath());
		} catch (IOException e) {
			ALog.logError(e, "Error reading file '%s' (%s).", mFile.getPath(), e.getLocalizedMessage());
		}
	}

	/**
	 * Command-line driver: args[0] is a file or directory, args[1] the option and args[2] an
	 * output path, required for -c2a and optional for -p2a; it returns 1 for bad options, 2 for
	 * unreadable input, 127 for IO errors and 0 otherwise, even when a read fails.
	 */
	public static int test(String... args) {
		if (args.length < 2) {
			ALog.logError("Invalid options.");
			return 1;
		}
		File target = new File(args[0]);
		String opt = args[1];
		if (opt.equals("-c2a")) {
			if (!target.canRead()) {
				ALog.logError("Cannot read from '%s'.", args[0]);
				return 2;
			}
			if (args.length < 3) {
				ALog.logError("No output file specified.");
				return 1;
			}
			UpdReader reader = new UpdReader(target, null);
			reader.c2a(args[2]);
			return 0;
		}
		try {
			boolean result;
			Processor proc = null;
			File[] files = { target };
			// A directory is expanded to its entries whose names end in "upd" or "UPD"; the match
			// is case-sensitive and checks only the suffix.
			if (target.isDirectory()) {
				final File dir = target;
				files = dir.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith("upd") || name.endsWith("UPD");
					}

				});
			}
			// A fresh processor and reader are made for each file, so the string table,
			// pushed-back tokens and global formats never carry over between files.
			for (File file : files) {
				if (opt.equals("-p2a")) {
					if (!target.canRead()) {
						ALog.logError("Cannot read from '%s'.", args[0]);
						return 2;
					}
					proc = args.length > 2 ? new FileOutProcessor(args[2]) : new StdOutProcessor();
				} else if (opt.equals("-p2d")) {
					// Each file is loaded into its own new Db after Design.create is run on it.
					Db db = new Db(new Db.Version(0, 0));
					Design.create(db);
					proc = new UpdToDbProcessor(db);
				} else {
					ALog.logError("Invalid options.");
					return 1;
				}

				ALog.logInfo("Reading '%s'.", file.getPath());
				UpdReader reader = new UpdReader(file, proc);
				result = reader.read();
				ALog.logInfo("UpdReader.read() returned " + result);
			}
		} catch (IOException ioe) {
			ALog.logError(ioe, "An error occurred during processing");
			return 127;
		}
		return 0;
	}

	public static void main(String[] args) {
		// Exits with the code returned by test.
		System.exit(test(args));
	}

}
