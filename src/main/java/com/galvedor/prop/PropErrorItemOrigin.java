package com.galvedor.prop;

/**
 * An error item together with the property it is attached to, and the child name when a container holds the
 * item for a (missing) child.
 */
public record PropErrorItemOrigin(GProp<?> prop, Atom child, IPropErrorItem item) {
}
