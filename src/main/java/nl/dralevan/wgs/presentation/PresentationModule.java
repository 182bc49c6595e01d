/*
 * Abstract base for presentation modules, implementing Module without adding any members.
 */
package nl.dralevan.wgs.presentation;

import nl.dralevan.wgs.core.module.Module;

public abstract class PresentationModule implements Module {

	
}
