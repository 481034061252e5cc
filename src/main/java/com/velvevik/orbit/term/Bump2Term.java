/*
 * Gives a bump device's term a named term in the parent template and labels the bump's pins with
 * it. If the named term exists on a net other than the bump term's current parent net, it logs an
 * error and changes nothing. With neither the term nor a parent net, it gets or creates a net with
 * the term name, maps the bump term to it and creates the term there. An existing term is reused
 * by mapping the bump term to its net. Otherwise the term is created on the existing parent net,
 * with that net's attributes synced to it.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.util.OrbitValidator;

public class Bump2Term
{
  private Bump2Term() {
  }

  /**
   * Map bump to existed term name. If the term name is not exists create it.
   * 
   * @param bumpDev bump device
   * @param termName Existing now or will be created
   */
  public static void execute(Device bumpDev, String termName) {
    // This overload uses the bump device's single term and stops with an error when there is none.
    Term bumpTerm = bumpDev.getTerm();
    if (bumpTerm == null) {
      ALog.flogError("Cannot create a term for bump '%s'. Bump should have one term.", bumpDev.getName());
      return;
    }
    execute(bumpDev, bumpTerm, termName);
  }

  public static void execute(Device bumpDev, Term bumpTerm, String termName) {
    // OrbitValidator checks the given term against the bump's template before anything is changed.
    OrbitValidator.validateOwner(bumpDev.getTemplate(), bumpTerm);

    final Net bumpParentNet = TermMap.getParentNet(bumpDev, bumpTerm); // may be null
    Term term = Term.get(bumpDev.getParent(), termName);
    // A term may only be reused when the bump is unmapped or already sits on the term's net.
    if (term != null && bumpParentNet != null && term.getNet() != bumpParentNet) {
      ALog.flogError("Cannot set bump '%s' to the exsiting term '%s' on the different net.", bumpDev.getName(),
          term.getName());
      return;
    }
    if (term == null && bumpParentNet == null) {
      final Net bumpNet = Net.getOrCreate(bumpDev.getParent(), termName);
      TermMap.mapChildTerm(bumpDev, bumpTerm, bumpNet);
      term = Term.create(termName, bumpNet);
    } else if (term != null) {
      final Net bumpNet = term.getNet();
      TermMap.mapChildTerm(bumpDev, bumpTerm, bumpNet);
    } else {
      term = Term.create(termName, bumpParentNet);
      // Only this branch copies net attributes, because the net already existed before the term.
      term.syncAttribute(bumpParentNet);
    }

    labelTerm(bumpDev, bumpTerm, term);
  }

  private static void labelTerm(Device bumpDev, Term bumpTerm, Term ownerTerm) {
    DevicePath bumpDevpath = new DevicePath(bumpDev);
    // Covers every pin on the bump term's net, so all of them end up labelled with the same owner
    // term.
    for (PinTemplate pinT : bumpTerm.getNet().getPins())
    {
      PinLabel label = PinLabel.get(bumpDevpath, pinT);
      Term curTerm = label.getTerm();
      // An existing label pointing at another term is overwritten; the warning only records the
      // change.
      if (curTerm != null && curTerm != ownerTerm) {
        ALog.flogWarn("Bump '%s' term change from '%s' to '%s'.", bumpDev.getName(), curTerm.getName(),
            ownerTerm.getName());
      }
      label.setTerm(ownerTerm);
    }
  }
}
