/*
 * Orders devices by sequence rules read from XML configuration files. The constructor loads every
 * configuration file found under the name held in the Automation settings and folds them into one
 * root element; when sequences share a name, the first readable file wins. sortForMe walks the
 * rules of one named sequence round and round through an endlessly cycling iterator, taking one
 * unmarked matching device per rule, and stops at the first rule that finds nothing. Each device's
 * marked flag is the shared state that keeps it from being picked twice.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.xml.AXDomUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Sequencer
{
    /**
     * Root of the merged sequence document; it stays null when no file could be read, which leaves
     * both iterators empty.
     */
    protected Element mRootElement = null;

    public Sequencer()
    {
        loadXML();
    }

    /**
     * Each rule takes the first still-unmarked device, in list order, that matches it, and the
     * sort ends at the first rule that finds none, which must happen once every device is marked.
     * Example: rules personality=A then name=^B with devices d1(A,"B1"), d2(X,"C"), d3(A,"B2")
     * yield d1, then d3; then the A rule finds nothing, so the result is [d1, d3]. d2 is left out,
     * and the devices stay marked afterwards.
     */
    public ArrayList<Device> sortForMe(ArrayList<Device> unsortedDevices, String seqName)
    {
        ArrayList<Device> sorted = new ArrayList<Device>();
        boolean foundCandidate;

        // before sorting begins, clear all devices of the marked flag.
        for (Device d : unsortedDevices)
            d.setMarked(false);

        // The iterator repeats the rules until a break; an unknown sequence name yields no rules
        // and an empty result.
        for (Element e : getAllNodes(seqName))
        {
            foundCandidate = false;

            // The selector is compared case-insensitively; a selector other than personality or
            // name never sets foundCandidate, so it ends the sort.
            String selector = e.getAttribute("selector");

            if (selector.compareToIgnoreCase("personality") == 0)
            {
                String pString = e.getAttribute("value");
                for (Device d : unsortedDevices)
                {
                    if (d.getMarked())
                        continue;

                    if (d.getPersonality() != null && pString != null)
                    {
                        String myPersonality = d.getPersonality().getName();
                        // Personality names must match exactly, including case.
                        if (myPersonality.compareTo(pString) == 0)
                        {
                            // found match
                            d.setMarked(true);
                            sorted.add(d);
                            foundCandidate = true;
                        }
                    }
                    if (foundCandidate)
                        break;
                }
            }
            else if (selector.compareToIgnoreCase("name") == 0)
            {
                String pString = e.getAttribute("value");
                Pattern pattern;
                try
                {
                    pattern = Pattern.compile(pString);
                }
                catch (PatternSyntaxException ex)
                {
                    ALog.logError("The value " + pString + " is not a valid pattern");
                    // An invalid pattern is replaced by one that matches every name, so the rule
                    // then takes the next unmarked device.
                    pattern = Pattern.compile(".*");
                }
                for (Device d : unsortedDevices)
                {
                    if (d.getMarked())
                        continue;

                    if (pString != null)
                    {
                        String myName = d.getName();
                        // find() accepts a match anywhere in the name; the pattern needs anchors
                        // to match a whole name.
                        if (pattern.matcher(myName).find())
                        {
                            // found match
                            d.setMarked(true);
                            sorted.add(d);
                            foundCandidate = true;
                        }
                    }
                    if (foundCandidate)
                        break;
                }
            }

            // Note: unsortedDevices is left unchanged.

            if (!foundCandidate)
                break;
        }

        return sorted;
    }

    // This function is merely a placeholder function.
    public int SortDevices()
    {
        return 0;
    }

    /**
     * Each call to iterator() starts a fresh NameIterator, so the returned Iterable can be walked
     * more than once.
     */
    private class NameIterable implements Iterable<String>
    {
        protected NameIterator mItr;
        @Override
        public Iterator<String> iterator()
        {
            mItr = new NameIterator();
            return mItr;
        }
    }

    public Iterable<String> getAllSequenceNames()
    {
        NameIterable i = new NameIterable();
        return i;
    }

    public class NameIterator implements Iterator<String>
    {
        ArrayList<String> mNames;
        int mIndex;

        /**
         * Takes the name attribute of every child element of the root, not only Sequence elements,
         * once at construction; later changes to the root are not seen.
         */
        public NameIterator()
        {
            mNames = new ArrayList<String>();

            if (mRootElement != null)
            {
                for (Element e : AXDomUtil.getChildElems(mRootElement))
                {
                    String name = e.getAttribute("name");
                    mNames.add(name);
                }
            }
        }

        @Override
        public boolean hasNext()
        {
            return mIndex < mNames.size();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String next()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            return mNames.get(mIndex++);
        }
    }

    /**
     * Returns the sequences file name from the Automation settings.
     *
     * @return the sequences file name.
     */
    public static String getSequencesFileName()
    {
        Settings s = Settings.getSettings("Automation");
        String fileName = (String) s.getSettingOfClass("SequenceFile", String.class);
        return fileName;
    }

    /**
     * Returns the user's sequences configuration file.
     *
     * @return the user's sequences configuration file.
     */
    public static File getUserSequencesFile()
    {
        return Settings.getConfigFileLoc(getSequencesFileName(),Settings.Type.User);
    }

    /**
     * Files are parsed in the order returned. A file whose parse yields null is skipped, the first
     * one that parses becomes the root, and later ones only add the sequences it lacks.
     */
    private void loadXML()
    {
        List<File> files = Settings.findConfigFiles(getSequencesFileName());
        mRootElement = null;
        if (files.size() < 1)
        {
            ALog.logError("Unable to open Sequencer sequence configuration file.");
            return;
        }

        for (File f : files)
        {
            ALog.logDebug("Using sequence configuration file '%s'.", f.getAbsolutePath());
            Element element = AXDomUtil.getDocumentElement(f);
            if (element != null)
            {
                if (this.mRootElement == null)
                    mRootElement = element;
                else
                    mergeXml(mRootElement,element);
            }
        }
    }

    /**
     * Merges an element (source) into another element (target).
     * @param target the element receiving the missing sequences
     * @param source the element whose sequences are copied
     */
    protected static void mergeXml(Element target, Element source)
    {
        // Only direct Sequence children are copied. A sequence whose name already exists in the
        // target is kept as is, and none of the source's rules are merged into it.
        for (Element srcElem : AXDomUtil.getChildElems(source,"Sequence"))
        {
            String name = srcElem.getAttribute("name");
            if (name == null)
                continue;

            XPath xpath = XPathFactory.newInstance().newXPath();
            // pass the name as a variable so quotes in it cannot alter the expression
            xpath.setXPathVariableResolver(varName -> name);
            try
            {
                String expr = "Sequence[@name=$name]";
                // The expression is evaluated relative to target, so it only finds Sequence
                // elements that are direct children of it.
                Node n = (Node)xpath.evaluate(expr, target, XPathConstants.NODE);
                if (n == null)
                {
                    // didn't exist, so we should add it with all its children
                    Node newNode = target.getOwnerDocument().importNode(srcElem,true);
                    target.appendChild(newNode);
                }
            } catch (XPathExpressionException e)
            {
                // A failure skips only this sequence; the loop goes on with the next one.
                ALog.logError(e, "mergeXml error.");
            }
        }
    }

    /**
     * Holds the sequence name until iterator() is called; each call builds a new NodeIterator over
     * that sequence's rules.
     */
    private class NodeIterable implements Iterable<Element>
    {
        protected NodeIterator mItr;
        protected String mSequenceName = null;
        @Override
        public Iterator<Element> iterator()
        {
            mItr = new NodeIterator();
            mItr.setName(mSequenceName);
            return mItr;
        }
        public void setName(String sequenceName)
        {
            mSequenceName = sequenceName;
        }
    }
    public Iterable<Element> getAllNodes(String sequenceName)
    {
        NodeIterable i = new NodeIterable();
        i.setName(sequenceName);
        return i;
    }
    public class NodeIterator implements Iterator<Element>
    {
        ArrayList<Element> mElements;
        int mIndex;
        String mSequenceName;

        public NodeIterator()
        {
            mElements = new ArrayList<Element>();
        }

        /**
         * Finds the first child of the root whose name attribute equals the given name exactly and
         * collects that child's elements as the rules; with no root or no such sequence, the list
         * stays empty. Each call appends, and NodeIterable calls it once per new iterator.
         */
        public void setName(String sequenceName)
        {
            mSequenceName = sequenceName;
            Element sequenceNode = null;

            if (mRootElement != null)
            {
                for (Element e : AXDomUtil.getChildElems(mRootElement))
                {
                    String name = e.getAttribute("name");
                    if (name.compareTo(mSequenceName) == 0)
                    {
                        sequenceNode = e;
                        break;
                    }
                }

                if (sequenceNode != null)
                {
                    for (Element e : AXDomUtil.getChildElems(sequenceNode))
                    {
                        mElements.add(e);
                    }
                }
            }
        }

        // the elements are cycled through endlessly as long as there are any
        @Override
        public boolean hasNext()
        {
            return !mElements.isEmpty();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Element next()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            // With three rules, next returns indices 0, 1, 2 and then wraps to 0, 1, and so on
            // without end.
            if (mIndex >= mElements.size())
            {
                mIndex = 0;
            }

            return mElements.get(mIndex++);
        }
    }

}
