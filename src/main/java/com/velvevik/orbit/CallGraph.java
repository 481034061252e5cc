/*
 * Builds a JUNG forest from a call tree for display. The constructor adds a root vertex named top
 * and hangs each template node that is not itself a child under it; insertNodeAndChildrenAt then
 * recurses through each node's instance references, creating a new vertex and a CallEdge to its
 * parent at every step. Vertex and Edge give each kind of element a label and paint, and vertices
 * also an icon.
 */
package com.velvevik.orbit;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.verilog.CallTree;
import com.velvevik.tools.dbexplorer.DBEResources;

import edu.uci.ics.jung.graph.DelegateForest;

import java.awt.Color;
import java.awt.Paint;

import javax.swing.Icon;

public class CallGraph
{
    /**
     * Forest of all vertices and edges, filled by the constructor.
     */
    protected DelegateForest<Vertex,Edge> mForest = new DelegateForest<Vertex,Edge>();
    
    public CallGraph( CallTree ct )
    {
        DeviceVertex v = new DeviceVertex( "top" );
        mForest.addVertex( v );
        for ( CallTree.TemplateNode node : ct.getNodes() )
        {
            // Only top-level nodes start here; child nodes are reached through their parents'
            // references, so starting from them too would add them twice.
            if ( !node.isAChild() )
            {
                insertNodeAndChildrenAt( node, "top", v );
            }
        }   
    }
    
    /**
     * The vertex name joins the given name with the template name: a root template cpu becomes
     * topcpu, and an instance u1 of template alu becomes u1alu. A template referenced from several
     * places gets a separate vertex each time, so the result is a tree of instances rather than a
     * shared graph. addEdge also adds the new vertex to the forest.
     */
    protected void insertNodeAndChildrenAt( CallTree.TemplateNode n, String rName, DeviceVertex parentVertex )
    {
        DeviceVertex v = new DeviceVertex( rName + n.getName() );
        CallEdge e = new CallEdge();
        mForest.addEdge( e, parentVertex, v );
        for ( CallTree.InstanceNode ref : n.getReferences() )
        {
            insertNodeAndChildrenAt(
                    ref.getTemplate(),
                    ref.getName(),
                    v
            );            
        }
    }
        
    public abstract static class Vertex
    {
        abstract String getLabel();
        abstract Paint getPaint();
        abstract Icon getIcon();
    }
    
    public abstract static class Edge 
    {
        abstract String getLabel();
        abstract Paint getPaint();
    }
    
    /**
     * Vertex labeled by the plain name string it was given, painted green with the design-devices
     * icon.
     */
    public static class DeviceVertex extends Vertex
    {
        protected String mName;

        public DeviceVertex( String name )
        {
            mName = name;           
        }
        
        public String getDevice()
        {
            return mName;
        }
        
        @Override
        String getLabel()
        {
            return mName;
        }

        @Override
        Paint getPaint()
        {
            return Color.GREEN;
        }

        @Override
        Icon getIcon()
        {
            return DBEResources.ICON_DESIGNDEVICES;
        }
        
    }
    
    /**
     * Vertex labeled by its device template's name, painted yellow with the template icon.
     */
    public static class DeviceTemplateVertex extends Vertex
    {
        protected DeviceTemplate mDeviceTemplate;

        public DeviceTemplateVertex( DeviceTemplate dt )
        {
            mDeviceTemplate = dt;           
        }
        
        @Override
        String getLabel()
        {
            return mDeviceTemplate.getName();
        }

        @Override
        Paint getPaint()
        {
            return Color.YELLOW;
        }

        @Override
        Icon getIcon()
        {
            return DBEResources.ICON_TEMPLATE;
        }
        
    }
    
    /**
     * Vertex labeled by its pin template's name, painted cyan with the pin icon.
     */
    public static class PortVertex extends Vertex
    {
        protected PinTemplate mPort;

        public PortVertex( PinTemplate port )
        {
            mPort = port;           
        }
        
        @Override
        String getLabel()
        {
            return mPort.getName();
        }

        @Override
        Paint getPaint()
        {
            return Color.CYAN;
        }

        @Override
        Icon getIcon()
        {
            return DBEResources.ICON_PIN;
        }
        
    }
    
    public static class CallEdge extends Edge
    {
        /**
         * Stays 0 until setWidth is called, and the edge label shows this number.
         */
        protected int mWidth;
                        
        public CallEdge()
        {
            
        }
        
        public void setWidth( int w )
        {
            mWidth = w;
        }
        
        public int getWidth()
        {
            return mWidth;
        }
        
        @Override
        String getLabel()
        {
            return Integer.toString( mWidth );
        }

        @Override
        Paint getPaint()
        {
            return Color.CYAN;
        }
    }
}
