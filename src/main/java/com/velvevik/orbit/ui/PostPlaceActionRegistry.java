/*
 * Holds one shared list of post-placement functions in the static sRegistry instance. Each
 * function gives a hook that receives the placed MovingSet, plus an id, a menu name, a tooltip and
 * an icon. Functions are appended with addToRegistry and found by id with getCCF.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.dbui.MovingSet;

import java.util.LinkedList;

import javax.swing.Icon;

/**
 * An action registry (similar to ObjectActionRegistry) But, this is for post placement Actions on a Moving Set when
 * placed, i.e. Moving->Placed state.
 */
public class PostPlaceActionRegistry
{
   protected static PostPlaceActionRegistry sRegistry = new PostPlaceActionRegistry();

   protected LinkedList<PostPlaceActionRegistryFunction> registry = new LinkedList<PostPlaceActionRegistryFunction>();

   public static void addToRegistry(PostPlaceActionRegistryFunction efp) {
      sRegistry.registry.add(efp);
   }

   /**
    * Returns the live list, so changes made through it change the registry itself.
    */
   public static LinkedList<PostPlaceActionRegistryFunction> getRegistry() {
      return sRegistry.registry;
   }

   public static void clearRegistry() {
      sRegistry.registry.clear();
   }

   /**
    * Searches in insertion order and returns the first function whose id matches, or null. A later
    * entry with the same id is never returned, and each id() must be non-null because equals is
    * called on it.
    */
   public static PostPlaceActionRegistryFunction getCCF(String name) {
      for (PostPlaceActionRegistryFunction ccf : sRegistry.registry)
      {
         if (ccf.id().equals(name))
         {
            return ccf;
         }
      }
      return null;
   }

   private static void registerStandardFunctions() {
   }

   static
   {
      PostPlaceActionRegistry.registerStandardFunctions();
   }

   public interface PostPlaceActionRegistryFunction
   {
      public boolean postPlace(MovingSet ms);
      public String id();
      public String menuName();
      public String toolTip();
      public Icon icon();
   }

}
