package com.velvevik.orbit.updio;

import com.velvevik.acl.ALog;
import com.velvevik.orbit.updio.UpdReader.Field;
import com.velvevik.orbit.updio.UpdReader.InvalidDataException;
import com.velvevik.orbit.updio.UpdReader.ObjectInfo;
import com.velvevik.orbit.updio.UpdReader.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class UpdPropertyParser
{
    /**
     * A class that pulls values out of a sequence of property values.
     * If an object contains properties using more than one line when written this
     * class basically allows them to be considered as a single sequence of values.
     * (The items read from Additional lines are appended).
     */
    public static class ObjectValueIterator implements Iterator<String>
    {
        ArrayList<Property> mProperties = null;
        /**
         * mPropIdx is the current property, mUsedVal records whether its mVal was taken, and
         * mAdditionalIdx is -1 when there is no additional list.
         */
        int mPropIdx = -1;
        boolean mUsedVal = false;
        int mAdditionalIdx = -1;

        public ObjectValueIterator(ArrayList<Property> props, int startIndex)
        {
            mProperties = props;
            mPropIdx = startIndex;
            mUsedVal = false;
            // startIndex must be a valid index into props, since curProp() reads it straight away.
            if (curProp().mAdditional != null)
                mAdditionalIdx = 0;
        }

        public Property curProp()
        {
            return mProperties.get(mPropIdx);
        }

        /**
         * Returns the cumulative read index on the understanding that one value
         * will be used from this instance.
         */
        public int getNextPropIndex()
        {
            // For example, starting at 2 and taking one mVal gives 3. After stepping through more
            // properties, this is the first one not yet consumed.
            return mPropIdx + (mUsedVal ? 1 : 0);
        }

        /**
         * Same as next, but does not move to the next value.
         */
        public String peek()
        {
            return getValue(false);
        }

        protected String getValue(boolean advance)
        {
            if (!mUsedVal)
            {
                if (advance)
                    mUsedVal = true;
                return curProp().mVal;
            } else if ((mAdditionalIdx >= 0) && (mAdditionalIdx < curProp().mAdditional.size()))
            {
                return (String) curProp().mAdditional.get(advance ? mAdditionalIdx++ : mAdditionalIdx);

            } else if ((mAdditionalIdx < 0) && (getNextPropIndex() < mProperties.size()))
            {
                // Without advance, state is untouched, so peek() can look across to the next
                // property.
                String val = mProperties.get(getNextPropIndex()).mVal;
                if (advance)
                {
                    ++mPropIdx;
                    mUsedVal = true;
                    mAdditionalIdx = curProp().mAdditional == null ? -1 : 0;
                }
                return val;

            } else
            {
                throw new NoSuchElementException();
            }
        }

        @Override
        public boolean hasNext()
        {
            // Mirrors the branches of getValue, so next() throws only where getValue would.
            if (!mUsedVal)
                return true;
            else if ((mAdditionalIdx >= 0) && (mAdditionalIdx < curProp().mAdditional.size()))
                return true; // Any remaining vals in additional
            else return (mAdditionalIdx < 0) && (getNextPropIndex() < mProperties.size()); // Any remaining 'main' vals
        }

        @Override
        public String next()
        {
            if (!hasNext())
                throw new NoSuchElementException();
            return getValue(true);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * An interface for something that called with a list of string based properties
     * and returns a corresponding object (or null).
     */
    public interface Parser
    {
        /**
         * The number of values read from the iterator sets where parseFieldProps resumes.
         */
        Object parse(ObjectValueIterator values) throws InvalidDataException;
    }

    public static class FieldParsers extends HashMap<String, Parser>
    {
    }

    public static class ObjectFieldParsers extends HashMap<String, FieldParsers>
    {
        /**
         * Creates the per-type map on first use; a later parser for the same pair replaces the
         * earlier one. A null objType registers a fallback used for any type.
         */
        public void addParser(String objType, String fieldName, Parser parser)
        {
            FieldParsers fps = get(objType);
            if (fps == null)
            {
                fps = new FieldParsers();
                put(objType, fps);
            }

            fps.put(fieldName, parser);
        }

        public Parser getParser(String objType, String fieldName)
        {
            FieldParsers fps = get(objType);
            if (fps == null)
                return null;
            else return fps.get(fieldName);
        }
    }

    /**
     * Parsers for object field properties, keyed on the object type and then
     * on the field name.
     */
    protected ObjectFieldParsers mParsers = new ObjectFieldParsers();

    /**
     * Add a parser function that will be invoked when the specified property is encountered.
     */
    public void addParser(String objType, String fieldName, Parser parser)
    {
        mParsers.addParser(objType, fieldName, parser);
    }

    /**
     * Returns the parser for the specified object type and field.
     */
    public Parser getParser(String objType, String fieldName)
    {
        return mParsers.getParser(objType, fieldName);
    }

    /**
     * Parse the property information in the specified object (the field def and fields are
     * combined) return a map containing each parse object keyed on the name.
     */
    public HashMap<String, Object> parseFieldProps(ObjectInfo oi) throws InvalidDataException
    {
        HashMap<String, Object> result = new HashMap<>();
        Iterator<Field> fieldDefs = oi.mFields == null ? null : oi.mFields.iterator();
        Property priorProp = null;

        for (int i = 0; i < oi.mProperties.size(); ++i)
        {
            Property p = oi.mProperties.get(i);

            // Once a property carries its own name, positional field names are dropped for the
            // rest of the object.
            if (p.mName != null)
                fieldDefs = null;

            // If there is a list of field names here take the next one and store
            // on the property (object type/version number is in the first two props)

            if ((fieldDefs != null) && fieldDefs.hasNext())
            {
                Field fd = fieldDefs.next();
                p.mName = fd.mName;
                assert (p.mType == null) : "How did this happen?";
                p.mType = fd.mType;
            }

            // For "change" objects even unnamed properties are parsed, so mName, and the result
            // key, may be null.
            if ((oi.mObjectType.equals("change")) // Changes are a special case so allow them
                    || ((p.mName != null) && (p.mName.length() != 0)))
            {
                // Lookup the parser for the specified object
                // Note: parse can return null as an intentional value
                // but if this is a named value we will forget to flag
                // an invalid parser if it is unknown.
                Parser parser = getParser(oi.mObjectType, p.mName);
                if (parser == null)
                    parser = getParser(null, p.mName);

                Object parsedObject = null;
                if (parser == null)
                {
                    // With no parser the raw string value is stored.
                    parsedObject = p.mVal;
                } else
                {
                    ObjectValueIterator ovi = new ObjectValueIterator(oi.mProperties, i);
                    try
                    {
                        parsedObject = parser.parse(ovi);
                    } catch (InvalidDataException ide)
                    {
                        ALog.logError(ide, "Invalid data while reading object of type '%s', last property succesfully read was '%s'", oi.mObjectType, priorProp == null ? null : priorProp.mName);
                        throw ide;
                    }
                    // Skips the properties the parser consumed; the -1 offsets the loop's ++i.
                    // Starting at i=2 and reading three mVals gives 5, so i becomes 4 and the loop
                    // resumes at 5.
                    i = ovi.getNextPropIndex() - 1;
                }
                // A repeated name overwrites the earlier value.
                result.put(p.mName, parsedObject);

            } else
            {
                // An unnamed property on a non-"change" object ends parsing; the remaining
                // properties are ignored when assertions are off.
                assert (false) : "More properties than fields, prior property was: " + priorProp;
                break;
            }

            priorProp = p;
        }

        return result;
    }
}
