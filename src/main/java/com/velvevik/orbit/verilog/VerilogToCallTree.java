package com.velvevik.orbit.verilog;

import antlr.collections.AST;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.verilog.VerilogIdentifier;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * VerilogToCallTree is a Consumer of ASTs
 *
 */
public class VerilogToCallTree  implements Consumer<AST>
{
    protected Db mDb;
    protected CallTree mCallTree;
    /**
     * Only the first module accepted by this consumer is flagged. The order in which modules are
     * fed decides which template carries the flag.
     */
    boolean firstModule = true;

    protected VerilogIdentifier mVerilogIdentifiers = new VerilogIdentifier();

    /**
     * VerilogToCallTree Constructor
     */
    public VerilogToCallTree(Db db, CallTree calltree)
    {
        this.mDb = db;
        this.mCallTree = calltree;
    }
    
    /** print the Call Tree */
    public void print() {
        mCallTree.print();
    }
    
    /** display the Call Tree GUI */
    public void show() {
        mCallTree.show();
    }

    @Override
    public void accept(AST tModule) {
	// The module's first child holds its name. It is unescaped so that escaped identifiers match
	// plain names.
	String deviceTemplateName = mVerilogIdentifiers.unescape(tModule.getFirstChild().toString());

    CallTree.TemplateNode template =  mCallTree.insert(deviceTemplateName);
    template.firstModule = firstModule;
    firstModule = false;
    // loop through the child nodes and look for the ports, etc
	for (AST c = tModule.getFirstChild(); c != null; c = c.getNextSibling()) {
	    	// Separator commas appear as children of the port list but are not port names.
	    	if (c.getType() == VerilogTokenTypes.PORTS) { // look for ports in the body
	    		for(AST c1 = c.getFirstChild(); c1!=null; c1 = c1.getNextSibling()){
	        		String portName = mVerilogIdentifiers.unescape(c1.getText());
	        		if (!portName.equals(",")) {
	        		    template.addTemplateNetName(portName);
	        		}
	    		}
			    
	    	} else if (c.getType() == VerilogTokenTypes.LITERAL_parameter) { 
	            // record the parameter name and value as a template property
	            AST c1 = c.getNextSibling();
	            // Reads three siblings after the keyword: the name, the '=' node and a single
	            // value node.
	            String pname = c1.getText();

	            c1 = c1.getNextSibling();  // skip pname
	            c1 = c1.getNextSibling();  // skip the =
	            String pVal = c1.getText();
	            template.addProperty(pname, pVal);
	    	} 
	    }

	// pickup the input/output pins defs
	 for (AST c = tModule.getFirstChild(); c != null; c = c.getNextSibling()) {
		 
		 // This second pass starts only after every port is on the template, so instances and
		 // directions are recorded after the full port list.
		 if (c.getType() == VerilogTokenTypes.MODULE_INST) { // should be on interior
	            moduleInst(template, deviceTemplateName, c);
	            
		 }else if (c.getType() == VerilogTokenTypes.LITERAL_output) { // should be on interior
			 // Only the first child of a declaration gets a direction. A declaration with no
			 // children is skipped.
			 AST pinName = c.getFirstChild();
			 if (pinName != null) {
					template.addPinDirection(pinName.getText(), "output");	
			 }
		 }
		 else if (c.getType() == VerilogTokenTypes.LITERAL_input) { // should be on interior
			 AST pinName = c.getFirstChild();
			 if (pinName != null) {
					template.addPinDirection(pinName.getText(), "input");	
			 }
		        
		 }		 

		 
	 }


    }  // end of accept ast method
   

    /** Pickup the module Instance
     */
    protected void moduleInst(CallTree.TemplateNode parent, String deviceTemplateName, AST tModuleInst) {
	// Device
    // e.g.  array(2) = {AST@f5ef9} "foo"  // device template 
    // array(2) = {AST@39821b} "U1" // instance
        AST tChildDeviceTemplate = tModuleInst.getFirstChild( );
        // The first child is the template name and the second the instance name. Only the instance
        // name is unescaped.
        AST tChildDevice = tChildDeviceTemplate.getNextSibling();

        String instanceName = mVerilogIdentifiers.unescape(tChildDevice.toString());
        String intanceTemplateName = tChildDeviceTemplate.toString();
        
        CallTree.InstanceNode instanceNode = parent.addChild(instanceName, intanceTemplateName);

        AST tPortConnections = tChildDevice.getNextSibling();
        // An instance without a connection list still gets its node, but no pin-to-net entries.
        if(tPortConnections.getType()  != VerilogTokenTypes.PORT_CONNECTIONS) 
            return;  // only continue if have port connectors
        
        for(AST tPortConnection = tPortConnections.getFirstChild(); 
                tPortConnection != null;
                tPortConnection = tPortConnection.getNextSibling() ) {
                int type = tPortConnection.getType();
                // Only named connections are recorded, so positional PORT_CONNECTION children are
                // ignored.
                if(type == VerilogTokenTypes.NAMED_PORT_CONNECTION) { 
                    AST tPin = tPortConnection.getFirstChild();
                    AST tNet = tPin.getFirstChild();
                    if(tPin != null && tNet != null) {
                        // The net text joins the node with its following siblings, so "d", "[",
                        // "0", "]" become "d[0]".
                        instanceNode.addPinNet(mVerilogIdentifiers.unescape(tPin.toString()), toFullString(tNet));
                    }
                }
            } 
    }
    /**
     * Find the specified device in the specified device template.
     * @return list of matching Devices; empty if none found.
     */
    protected java.util.ArrayList<Device> findDevice(String name, DeviceTemplate dt)
    {
        // All spaces are stripped from the search name, and one leading backslash or slash from
        // each candidate, so "U1" matches "\U1". Every match is returned, and the list is empty if
        // none match.
        name = name.replaceAll(" ", "");        // remove spaces in AST value
        ArrayList<Device> returnList = new ArrayList<Device>();
        for (Device candidate : dt.getDeviceInstances())
        {
            String cName = candidate.getName();
            if (cName.startsWith("\\") || cName.startsWith("/"))
                cName = cName.substring(1);
            if (name.equals(cName))
                returnList.add(candidate);
        }
        return returnList;
    }

    /** Returns a string consisting of the specified node and all its following sibling nodes. */
    protected String toFullString(AST node)
    {
        // Siblings are joined with no separator.
        String ret = node.toString();
        for (node = node.getNextSibling(); node != null; node = node.getNextSibling())
            ret += node.toString();
        return ret;
    }


}
