/*
 * Creates the two model object kinds; FACTORY is obtained from EditFactoryImpl.init when the
 * interface is first initialized.
 */
package net.dalvavo.emf.edit;

import net.dalvavo.emf.edit.impl.EditFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface EditFactory extends EFactory {
  EditFactory FACTORY = EditFactoryImpl.init();

  ClippedFragment createClippedFragment();

  ClippedReference createClippedReference();

  EditPackage getEditPackage();

}
