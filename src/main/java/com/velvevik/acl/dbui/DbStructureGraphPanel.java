/*
 * Builds and shows a directed multigraph of a database's schema: each DbClass becomes a vertex,
 * and each DbRelationDef becomes an edge from its left class to its right class. DbStructureGraph
 * fills a DbStructGraphModel by adding all classes before any relations, because addRelation finds
 * its end vertices in the class-to-vertex map that addDbClass fills. A relation whose right class
 * is null gets a new DbClassVertexGeneric as its end. The panel hands the model to its AGraphPanel
 * base under four layouts, and the Db constructor also sets bold vertex labels.
 */
package com.velvevik.acl.dbui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.ui.graph.AGraphPanel;
import com.velvevik.tools.dbexplorer.DBEResources;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout2;
import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.visualization.renderers.DefaultVertexLabelRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Paint;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Shows graph diagram of a DbStructure.
 */
public class DbStructureGraphPanel extends AGraphPanel
{
	public static class DbStructureGraph
	{
		/**
		 * The model starts empty and is filled by the constructor.
		 */
		protected DbStructGraphModel mModel = new DbStructGraphModel();
		
		public DbStructureGraph(Db db)
		{
			//Add nodes (DbClass's) to graph
			for(DbClass dbc : db.getDbClasses())
				mModel.addDbClass(dbc);
			
			//Add edges (DbRelationDef's) to graph
			for(DbRelationDef dbrd : db.getRelations())
				mModel.addRelation(dbrd);
		}
		
		public DbStructGraphModel getGraphModel()
		{
			return mModel;
		}
	}
	
	public static class DbClassVertex extends GPVertex
	{
		protected DbClass mDbClass;
		
		public DbClassVertex(DbClass c)
		{
			mDbClass=c;
		}
		
		public DbClass getDbClass()
		{
			return mDbClass;
		}
		
		public String getLabel()
		{
			return mDbClass.getName();
		}
		
		/**
		 * mDbClass is null for DbClassVertexGeneric, which is therefore drawn light gray instead
		 * of white.
		 */
		public Paint getPaint()
		{
			if(mDbClass!=null)
				return Color.WHITE;
			else
				return Color.LIGHT_GRAY;
		}
		
		/**
		 * Returns an icon for the vertex instance.
		 * @see GPVertex#getIcon()
		 */
		public Icon getIcon()
		{
			if(mDbClass!=null)
				return DBEResources.ICON_DBCLASS;
			else 
				return DBEResources.ICON_UNKNOWN;
		}
	}
	
	public static class DbClassVertexGeneric extends DbClassVertex
	{
		public DbClassVertexGeneric()
		{
			super(null);
		}
		
		public String getLabel()
		{
			return "[Run-time Class]";
		}
	}
	
	public static class DbRelationEdge extends GPEdge
	{
		protected final DbRelationDef mDbRel;
		
		public DbRelationEdge(DbRelationDef dbrd)
		{
			mDbRel=dbrd;
		}
		
		public String getLabel()
		{
			return mDbRel.getName();
		}
	}
	
	public static class DbStructGraphModel extends DirectedSparseMultigraph<GPVertex,GPEdge>
	{
		/**
		 * A class added twice maps to the vertex created last.
		 */
		protected HashMap<DbClass,DbClassVertex> mClass2Vertex
			= new HashMap<DbClass, DbClassVertex>();// Map class to vertex
		
		public DbClassVertex addDbClass(DbClass dbc)
		{
			DbClassVertex dbcv = new DbClassVertex(dbc);
			addVertex(dbcv);
			mClass2Vertex.put(dbc, dbcv);
			return dbcv;
		}
		
		public DbRelationEdge addRelation(DbRelationDef dbrd)
		{
			DbRelationEdge dbre = new DbRelationEdge(dbrd);
			
			//Add edge from class L to class R
			DbClass classL = dbrd.getDbClassL();
			// vL is null when the left class was never passed to addDbClass.
			DbClassVertex vL = mClass2Vertex.get(classL);
			DbClass classR = dbrd.getDbClassR();
			DbClassVertex vR = null;
			// Each relation with a null right class gets its own new vertex, so three such
			// relations draw three separate "[Run-time Class]" nodes.
			if(classR==null)
			{
				/*
				 * R Class is null, this is a "generic" (run-time determined class).
				 * Create a null class vertex just to render the relation.
				 */
				vR = new DbClassVertexGeneric();
			}
			else
			{
				vR = mClass2Vertex.get(classR);
			}
			
			addEdge(dbre, vL, vR);
			return dbre;
		}
	}
	
	protected DbStructureGraph mGraph;
	
	public DbStructureGraphPanel(Db db)
	{
		// The delegating constructor builds the panel and layouts first; only then is the label
		// renderer replaced.
		this(new DbStructureGraph(db));
        
		//Render vertex labels in bold
		mViewer.getRenderContext().setVertexLabelRenderer(
			new DefaultVertexLabelRenderer(Color.RED)
			{
				@Override
				public <V> Component getVertexLabelRendererComponent(JComponent vv,
						Object value, Font font, boolean isSelected, V vertex)
				{
					// The component from the superclass is reused, with only its font changed to
					// the bold form of the given font.
					Component c = super.getVertexLabelRendererComponent(vv, value, font, isSelected, vertex);
					c.setFont(font.deriveFont(Font.BOLD));
					return c;
				}
			});
	}
	
		public DbStructureGraphPanel(DbStructureGraph graph)
	{
		// All four layouts are built over the same model, in this order.
		super(new Layout[]{
                new CircleLayout(graph.getGraphModel()),
				new FRLayout(graph.getGraphModel()), 
				new FRLayout2(graph.getGraphModel()), 
				new ISOMLayout(graph.getGraphModel())});
		// The graph is stored only after super, since Java requires the super call to come first.
		mGraph=graph;
		
	}
	
	
	
	
	
}
