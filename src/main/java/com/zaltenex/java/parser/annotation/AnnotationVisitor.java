/*
 * Walks a compilation unit's syntax tree for AnnotationSourceProcessor and checks three kinds of
 * nodes: normal annotations, marker annotations, and method calls whose String parameters carry a
 * type annotation. Annotation types are looked up by qualified name through
 * GAnnotation.getFQNType. Annotations of types with a processor are reference annotations and go
 * through validateReferenceAnnotation. Other normal annotations are checked for their reference,
 * placement, method signature, back-reference and type-specific parameters. Found annotations
 * become GAnnotation objects in the processor's container, while problems and designer markers go
 * to the processor's javaSource. The shared positions array carries a value's start, end and scope
 * annotation position from the processor's helpers to the reports that follow.
 */
package com.zaltenex.java.parser.annotation;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropTypeException;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

class AnnotationVisitor extends ASTVisitor {

    /**
     * The visitor reads the processor's rootProp, container and javaSource, so the processor's
     * parse must have set rootProp before the unit is visited.
     */
    final AnnotationSourceProcessor processor;
    /**
     * Used for the line numbers of problems and to find declaring nodes.
     */
    private final CompilationUnit unit;

    /**
     * Written by the processor helpers (getMemberValue sets indexes 0 and 1, findEnclosingRefValue
     * sets 2) and read for problem and marker ranges. Each annotation visit zeroes it first, so
     * values from an earlier annotation are not reused.
     */
    private int[] positions = new int[3]; // start position, end position and scope annotation position

    /**
     * Construct visitor
     */
    AnnotationVisitor(AnnotationSourceProcessor processor, CompilationUnit unit) {
        this.processor = processor;
        this.unit = unit;
    }

    /*
     * Visit a NormalAnnotation
     * 
     * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.NormalAnnotation)
     */
    @Override
    public boolean visit(NormalAnnotation na) {
        // Unresolved bindings and annotation types unknown to GAnnotation are skipped, and their
        // children are still visited.
        IAnnotationBinding ab = na.resolveAnnotationBinding();
        if (ab != null) {
            AnnotationType atype = GAnnotation.getFQNType(ab.getAnnotationType().getQualifiedName());
            if (atype != null) {
                int pos = 0;
                positions[0] = positions[1] = positions[2] = 0;
                // Annotation types with a processor are reference annotations and are handled
                // entirely by validateReferenceAnnotation; returning false skips their member
                // values.
                if (atype.processor != null) {
                    // Check scope and reference
                    validateReferenceAnnotation(atype,na);
                    return false;
                } else {                
                    
                    // When the annotation is an element of a container annotation's array, e.g.
                    // @Outer({@A(...), @A(...)}), p moves to the node that carries the container
                    // annotation. The placement checks below then look at the declaration rather
                    // than at the array.
                    ASTNode p = na.getParent();
                    if (p instanceof ArrayInitializer) {
                        ASTNode gp = p.getParent();
                        ASTNode ggp;
                        if ((gp instanceof SingleMemberAnnotation) && ((ggp = gp.getParent()) != null)) {
                            p = ggp;
                        }                        
                    }
                    // For a type with a scope, the reference is the enclosing class's scope ref
                    // joined with this annotation's 'name' member. Otherwise it is the
                    // annotation's own 'ref' member, which must be non-empty and must not end with
                    // '/'. Either call leaves the member value's range in positions[0] and
                    // positions[1] when the member exists.
                    List params = na.values();
    
                    // 1. Extract the @ref from annotation
                    // 2. Extract position of ref and validate it
                    String ref = atype.scope != null ? processor.findEnclosingRefValue(unit, na, params, atype, false, positions) : processor.getValidatedMemberValue(unit,params, "ref", false, positions);
                    // A static annotation type whose ref is "*" skips the lookup and the not-found
                    // report, but the placement and type checks below still run.
                    GProp prop = null;
                    GAnnotation ga = null;
                                        
                    // Ignore static annotation when ref is *
                    if ((ref != null) && (!atype.isStatic || !ref.equals("*"))) {
                        if (!ref.isEmpty() || (atype.scope != null)) {
                            // positions[2] is the start of the enclosing scope annotation, or 0
                            // when findEnclosingRefValue did not set it.
                            pos = positions[2];
                            // At most one GAnnotation is kept per annotation start position; an
                            // existing one is reused, with a note on standard error.
                            ga = ((AnnotationsContainer) processor.container).getAnnotation(na.getStartPosition());
                            if (ga != null) {
                                System.err.println("\n\n************ WE SHOULD NOT BE HERE !!!!!!!!!!!!!!\n\n"+p+"\n\n");
                            } else {
                                ga = new GAnnotation((AnnotationsContainer) processor.container, atype, ref, na, pos);
                            }
                            prop = ga.getProperty();
                        }
                        if (prop == null) {
                            // A hint about the expected form is added when the ref lacks ':' or
                            // '/', e.g. "main" gets it and "proj:/main" does not.
                            String msg2 = (ref.indexOf(':') < 0) || (ref.indexOf('/') < 0) ? ", the reference should be in form of 'project:/path/ref'" : ""; 
                            processor.javaSource.addProblem(new AnnotationProblem(250, 251, "Reference '" + ref + "' not found" + msg2, positions[0], positions[1], unit.getLineNumber(positions[0])));
                        } else {
                            DesignerProp dp = PropHelper.getDesignerProp(prop);
                            if (dp != null) {
                                // positions holds an inclusive end, so the length is end - start +
                                // 1, e.g. 120..129 gives 10.
                                processor.javaSource.addDesignerPropFromPositionInString(positions[0], (positions[1] - positions[0] + 1), dp);
                            }
                        }                    
                    }
    
                    // 3. Find the context object for annotation on and check syntax and semantics
                    String msg = null;
                    int errpos = 0, errlen = 0;
                    ASTNode n = p;
                    ITypeBinding tb = null;
                    // A scope annotation must sit on a public, non-abstract class declared at top
                    // level or as a static member. The checks run in order and only the first
                    // failing rule is reported. Declaration nodes other than TypeDeclaration,
                    // including enum and annotation type declarations, get the plain " must be on
                    // a class".
                    if (atype.isScope) {
                        if ((p instanceof TypeDeclaration) && ((tb = ((TypeDeclaration) p).resolveBinding()) != null)) {
                            int mod = tb.getModifiers();
                            if (tb.isInterface()) {
                                msg = " must be on a class, not an interface";
                            } else if (tb.isAnonymous()) {
                                msg = ": class cannot be anonymous";
                            } else if (tb.isLocal()) {
                                msg = ": class cannot be local";
                            } else if (tb.getDeclaringClass() != null && ((mod & Modifier.STATIC) == 0)) {
                                msg = ": class cannot be an inner class, add 'static' keyword to declaration";
                            } else if ((mod & Modifier.ABSTRACT) != 0) {
                                msg = ": class declaration cannot be abstract";
                            } else if ((mod & Modifier.PUBLIC) == 0) {
                                msg = ": class declaration must be public";
                            } else if (tb.isEnum()) {
                                msg = " must be on a class, not on enum";
                            } else if (tb.isAnnotation()) {
                                msg = " must be on a class, not an annotation";
                            } else if (tb.isArray()) {
                                msg = " must be on a class, not an array";
                            }
                        } else {
                            msg = " must be on a class";
                        }
                        // The class name is put in front of the message and becomes the marker
                        // range; for a node that is not a type declaration, the message starts
                        // with "Unknown".
                        if (msg != null) {
                            if (p instanceof AbstractTypeDeclaration) {
                                AbstractTypeDeclaration atd = (AbstractTypeDeclaration) p;
                                SimpleName clsn = atd.getName();
                                msg = "'"+clsn.getIdentifier()+"'"+msg;
                                n = clsn; // reduce the error marker
                            } else {
                                msg = "Unknown"+msg;
                            }
                        }
                    } else {
                        // non-scope annotations must be on public classes, public fields and public variables
                        if (p instanceof TypeDeclaration) {
                            // Three parent kinds are checked for non-scope annotations. A class
                            // must be public and not abstract, a field must declare exactly one
                            // variable and be public, and a single variable declaration must be
                            // public. Any other parent, such as a method, passes this step.
                            TypeDeclaration td = (TypeDeclaration) p;
                            int mod = td.getModifiers();
                            if ((mod & Modifier.ABSTRACT) != 0) {
                                msg = "class '" + td.getName().getIdentifier() + "': declaration cannot be abstract";
                            } else if ((mod & Modifier.PUBLIC) == 0) {
                                msg = "class '" + td.getName().getIdentifier() + "': declaration must be public";
                            }
                        } else if (p instanceof FieldDeclaration) {
                            FieldDeclaration fd = (FieldDeclaration) p;
                            List fl = fd.fragments();
                            // errpos gets the first fragment's start and errlen the last
                            // fragment's end (an end offset, like the other end positions here),
                            // e.g. fragments at 30 and 33, each one character long, give 30 and
                            // 33.
                            if (fl.size() != 1) {
                                StringBuilder b = new StringBuilder();
                                for (Object o1 : fl) {
                                    VariableDeclarationFragment vf = (VariableDeclarationFragment) o1;
                                    if (b.length() > 0) {
                                        b.append(", ");
                                    }
                                    b.append("'").append(vf.getName().getIdentifier()).append("'");
                                    if (errpos == 0) {
                                        errpos = vf.getStartPosition();
                                    }
                                    errlen = vf.getStartPosition() + vf.getLength() - 1;
                                }
                                msg = "multiple variable declaration is not supported: " + b;
                            } else {
                                // Single variable declaration
                                VariableDeclarationFragment vf = (VariableDeclarationFragment) fl.get(0);
                                if ((fd.getModifiers() & Modifier.PUBLIC) != Modifier.PUBLIC) {
                                    errpos = vf.getStartPosition();
                                    errlen = errpos + vf.getLength() - 1;
                                    msg = "field '" + vf.getName().getIdentifier() + "': declaration must be public";
                                }
                            }
                        } else if (p instanceof SingleVariableDeclaration) {
                            SingleVariableDeclaration svd = (SingleVariableDeclaration) p;
                            if ((svd.getModifiers() & Modifier.PUBLIC) != Modifier.PUBLIC) {
                                msg = "variable '" + svd.getName().getIdentifier() + "': declaration must be public";
                            }
                        }
                    }
    
                    if (msg != null) {
                        msg = "Annnotation '@" + atype + "' on " + msg;
                        // Without a fragment range, the problem covers n, which is the class name
                        // for scope annotations and otherwise the annotated node.
                        if (errpos == 0) {
                            errpos = n.getStartPosition();
                            errlen = errpos + n.getLength() - 1;
                        }
                        processor.javaSource.addProblem(new AnnotationProblem(280, 255, msg, errpos, errlen, unit.getLineNumber(errpos)));
                    }
    
                    // Is referenced prop of correct Class
                    // refPropClasses==null => no checking, but if specified it is checked
                    boolean refThisMethod = false;
                    // When the type lists accepted property classes, the resolved property must be
                    // an instance of at least one of them. refThisMethod records success and
                    // enables the method back-reference check below. A null prop skips this, since
                    // the not-found problem was already added.
                    if ((atype.refPropClasses != null) && (prop != null)) {
                        for (Class c : atype.refPropClasses) {
                            if (c.isInstance(prop)) {
                                refThisMethod = true;
                                break;
                            }
                        }
                        if (!refThisMethod) {
                            StringBuilder b = new StringBuilder();
                            for (Class c : atype.refPropClasses) {
                                if (b.length() > 0) {
                                    b.append(", ");
                                }
                                b.append(c.getCanonicalName());
                            }
                            processor.javaSource.addProblem(new AnnotationProblem(250, 253, "Annotation '@" + atype + "' with reference '" + ref + "' is of class '" + JavaHelper.getNonDesignerNamedClass(prop) + "' but should be " + atype.refDescription + ", i.e. one of: " + b, positions[0], positions[1], unit.getLineNumber(positions[0])));
                        }
                    }
    
                    // The signature check runs only for method declarations whose binding resolves
                    // and whose simple signature JavaHelper can build. The whole signature string
                    // must equal the type's signature. The method must then be public, and static
                    // exactly when the annotation type is static.
                    IMethodBinding imb;
                    String sign;
    
                    // Signature of methods   
                    if (atype.signature != null && (p instanceof MethodDeclaration) && ((imb = ((MethodDeclaration) p).resolveBinding()) != null) && ((sign = JavaHelper.getSimpleSignature(imb, processor.javaSource)) != null)) {
                        msg = null;
                        // Specified parameter class types must match
                        if (!atype.signature.equals(sign)) {
                            String fsig = atype.signature;
                            int k = fsig.indexOf('(');
                            // The method name is inserted before the '(' to show the expected
                            // declaration, e.g. "void(int)" for method foo becomes "void
                            // foo(int)".
                            fsig = fsig.substring(0, k) + ' ' + ((MethodDeclaration) p).getName().getIdentifier() + fsig.substring(k);
                            msg = "Annotation '@" + atype + "' requires method signature '" + fsig + "'";
                        } else {
                            // Signature is the same, check modifiers
                            int mod = imb.getModifiers();
                            if ((mod & Modifier.PUBLIC) == 0) {
                                msg = "Annotation '@" + atype + "' requires method '" + ((MethodDeclaration) p).getName().getIdentifier() + "' to be public";
                            } else {
                                boolean stat = (mod & Modifier.STATIC) != 0;
                                if (stat != atype.isStatic) {
                                    msg = stat ? "Annotation '@" + atype + "' requires method '" + ((MethodDeclaration) p).getName().getIdentifier() + "' to be an instance method and cannot be static: remove the 'static' keyword"
                                            : "Annotation '@" + atype + "' requires method '" + ((MethodDeclaration) p).getName().getIdentifier() + "' to be a static method and cannot be an instance method: add the 'static' keyword";
                                }
                            }
                        }
                        if (msg != null) {
                            // ASTnode to pick position from
                            SimpleName sn = ((MethodDeclaration) p).getName();
                            int mpos = sn.getStartPosition();
                            processor.javaSource.addProblem(new AnnotationProblem(280, 281, msg, mpos, mpos + sn.getLength() - 1, unit.getLineNumber(mpos)));
                        } else if (refThisMethod) {
                            // Check that target refers back to the same method
                            if (prop instanceof PropCnr) {
                                // Runs only when the signature checks passed and the property
                                // class was accepted. The referenced container is expected to hold
                                // a property named '$' plus the annotation type's name that points
                                // back at this method.
                                PropCnr cnr = (PropCnr) prop;
                                GProp rm = cnr.getProp("$" + atype.name());
                                if (rm == null) {
                                    if (cnr instanceof IBackReferenceProvider) {
                                        String smn = ((MethodDeclaration) p).getName().getIdentifier();
                                        // For static annotation types, the provider is asked about
                                        // the method name qualified by its declaring class, e.g.
                                        // pkg.Handler.onClick, instead of the simple name.
                                        if (atype.isStatic) {
                                            smn = imb.getDeclaringClass().getQualifiedName() + '.' + smn;
                                        }
                                        // A null answer means the back-reference is accepted; any
                                        // text is used as the reason in the problem.
                                        msg = ((IBackReferenceProvider) cnr).isBackReferenceValid(atype, smn, false);
                                        if (msg != null) {
                                            msg = "Annotation '@" + atype + "' references '" + ref + "', but the " + atype.refDescription + " does not specify a back-reference to this annotated method '" + ((MethodDeclaration) p).getName().getIdentifier() + "': " + msg;
                                        }
                                    } else {
                                        msg = "Annotation '@" + atype + "' references '" + ref + "', but the " + atype.refDescription + " does not specify a back-reference to this annotated method '" + ((MethodDeclaration) p).getName().getIdentifier() + "' for the property '" + atype.name() + "'";
                                    }
                                } else {
                                    if (rm instanceof MethodReference) {
                                        String srm = ((MethodReference) rm).getString("<none>");
                                        String mn = ((MethodDeclaration) p).getName().getIdentifier();
                                        if (!srm.equals(mn)) {
                                            msg = "Annotation '@" + atype + "' references '" + ref + "', but the " + atype.refDescription + " does not specify a back-reference to this annotated method '" + mn + "' for the property '" + atype.name() + "': it is referencing another method '" + srm + "' instead";
                                        }
                                    } else {
                                        // A back-reference of another kind is only logged, not
                                        // reported as a problem.
                                        ILog.SEVERE(getClass(), "Annotation '@" + atype + "' references '" + ref + "', should have referenced a MethodReference class, but references '" + (rm.getClass().getName()) + "'");
                                    }
                                }
                                if (msg != null) {
                                    processor.javaSource.addProblem(new AnnotationProblem(280, 256, msg, positions[0], positions[1], unit.getLineNumber(positions[0])));
                                }
                            }
                        }                   
                    }
    
                    // in case of scope class, back-reference must point toward the right thing (java class)
                    if (atype.isScope && (atype.refPropClasses != null) && (tb != null) && (prop != null)) {
                        // For scope annotations, the referenced property must point back at this
                        // class. A back-reference provider is asked directly with the class's
                        // qualified name. Otherwise the property's Atom.CLASS entry must be an
                        // EditorClassReference naming the class, unless refOnly is set.
                        msg = null;
                        String annotated = tb.getQualifiedName();
                        if (prop instanceof IBackReferenceProvider) {
                            msg = ((IBackReferenceProvider) prop).isBackReferenceValid(atype, annotated, false);
                        } else {
                            // Search standard class property        
                            GProp clref = prop instanceof PropCnr ? ((PropCnr) prop).getProp(Atom.CLASS) : null;
                            if (clref == null) {
                                msg = "Annotation '@" + atype + "' references '" + ref + "' but that reference does not have a back-reference to this annotated class '" + annotated + "'";
                            } else {
                                if (clref instanceof EditorClassReference) {
                                    String target = ((EditorClassReference) clref).getString("<none>");
                                    if (!target.equals(tb.getQualifiedName())) {
                                        boolean refOnly = false;
                                        // May be a reference only, in that case the back-reference is not checked.
                                        for (Object o : params) {
                                            MemberValuePair mvp = (MemberValuePair) o;
                                            String field = mvp.getName().getIdentifier();
                                            if (field.equals("refOnly")) {
                                                // The member's source text is parsed, so only a
                                                // literal true (in any letter case) turns refOnly
                                                // on; a constant that evaluates to true does not.
                                                refOnly = Boolean.parseBoolean(mvp.getValue().toString());
                                                break;
                                            }
                                        }
                                        // Properties that are not marked as refOnly must have a back-reference to the class
                                        if (!refOnly) {
                                            msg = "Annotation '@" + atype + "' references '" + ref + "', but that property does not specify a back-reference to this annotated class '" + annotated + "': it is referencing another class '" + target + "' instead";
                                        }
                                    }
                                } else {
                                    ILog.SEVERE(getClass(), "Annotation '@" + atype + "' references '" + ref + "', should have referenced a ClassReference class, but references '" + (clref.getClass().getName()) + "'");
                                }
                            }
                        }
                        if (msg != null) {
                            int ps = na.getStartPosition();
                            // The problem covers the whole annotation.
                            processor.javaSource.addProblem(new AnnotationProblem(280, 256, msg, ps, ps + na.getLength() - 1, unit.getLineNumber(ps)));
                            msg = null;
                        }                  
                    }
                    
                    // Analyze specific annotations for parameter types
                    switch (atype) {
                        case OnVSFieldStatic:
                        case OnVSField:
                            // isCnv is set when any 'ops' element's source text contains CONVERT.
                            // nval and tval count the elements of braced 'source' and 'target'
                            // arrays. Values written without braces are not ArrayInitializer
                            // nodes, so they are neither counted nor checked.
                            boolean isCnv = false;
                            int nval = 0;
                            int tval = 0;
                            for (Object o : params) {
                                MemberValuePair mvp = (MemberValuePair) o;
                                String field = mvp.getName().getIdentifier();
                                Expression exp = mvp.getValue();
                                // CONVERT_TO_NATIVE or CONVERT_FROM_NATIVE
                                if ("ops".equals(field)) {
                                    if (exp instanceof ArrayInitializer) {
                                        ArrayInitializer ai = (ArrayInitializer) exp;
                                        List l = ai.expressions();
                                        if (l.isEmpty()) {
                                            processor.javaSource.addProblem(new AnnotationProblem(280, 257, "Supported Operations in 'ops' are not specified: specify at least one of Op.VALIDATOR, Op.CONVERT_TO_NATIVE or Op.CONVERT_FROM_NATIVE", mvp.getStartPosition(), mvp.getStartPosition() + mvp.getLength() - 1, unit.getLineNumber(mvp.getStartPosition())));
                                        } else {
                                            for (Object o3 : l) {
                                                if ((o3 != null) && o3.toString().contains("CONVERT")) {
                                                    isCnv = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    boolean src = "source".equals(field);
                                    if (src || "target".equals(field)) {
                                        if (exp instanceof ArrayInitializer) {
                                            ArrayInitializer ai = (ArrayInitializer) exp;
                                            List l = ai.expressions();
                                            if (src) {
                                                nval = l.size();
                                            } else {
                                                tval = l.size();
                                            }
                                            for (Object o2 : l) {
                                                if (o2 instanceof TypeLiteral) {
                                                    TypeLiteral tl = (TypeLiteral) o2;
                                                    ITypeBinding ib = tl.resolveTypeBinding();
                                                    if (ib != null) {
                                                        String s = ib.getQualifiedName();
                                                        // Class literals have type Class<...>, so the name
                                                        // between '<' and the last '>' is tested, e.g.
                                                        // "java.lang.Class<java.lang.String>" gives
                                                        // "java.lang.String".
                                                        int ix1 = s.indexOf('<');
                                                        int ix2 = s.lastIndexOf('>');
                                                        if (ix1 > 0 && ix2 > 0) {
                                                            s = s.substring(ix1 + 1, ix2);
                                                        }
                                                        if (!Value.isTypeClassValid(s)) {
                                                            processor.javaSource.addProblem(new AnnotationProblem(280, 260, "Class '" + s + "' in '" + field + "' parameter is not a supported class", tl.getStartPosition(), tl.getStartPosition() + tl.getLength() - 1, unit.getLineNumber(tl.getStartPosition())));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Conversion operations need at least one source and one target class;
                            // each missing side is reported over the whole annotation.
                            if (isCnv) {
                                if (nval == 0) {
                                    processor.javaSource.addProblem(new AnnotationProblem(280, 258, "Supported Operations in 'ops' specify CONVERT_* but 'source' parameter does not specify supported Value classes (such as String.class)",
                                            na.getStartPosition(), na.getStartPosition() + na.getLength() - 1, unit.getLineNumber(na.getStartPosition())));
                                }
                                if (tval == 0) {
                                    processor.javaSource.addProblem(new AnnotationProblem(280, 259, "Supported Operations in 'ops' specify CONVERT_* but 'target' parameter does not specify supported Value classes (such as String.class)",
                                            na.getStartPosition(), na.getStartPosition() + na.getLength() - 1, unit.getLineNumber(na.getStartPosition())));
                                }
                            }
                            break;
                        case PropRef:
                            // Runs only when a GAnnotation was created above. getMemberValue moves
                            // positions onto the 'type' member and then the 'value' member, so
                            // their problems mark that member's value.
                            if (ga != null) {
                                // type and value classes must match the referenced property
                                String clname = processor.getMemberValue(unit, params, "type", positions);
                                if ((clname != null) && !clname.isEmpty()) {
                                    String typemsg = null;
                                    try {
                                        // 'type' comes back as a class name through
                                        // getExpressionValue's class literal handling and is
                                        // loaded through this class's loader. It must be a GProp
                                        // subclass and the resolved property an instance of it;
                                        // then it is stored on the annotation. Any Throwable while
                                        // loading, linkage errors included, becomes a not-found
                                        // problem.
                                        Class<?> type = getClass().getClassLoader().loadClass(clname);
                                        if (!(GProp.class.isAssignableFrom(type))) {
                                            typemsg = "Class '" + clname + "' is not an IIZI Property Class";
                                        } else {
                                            if (prop != null && !type.isInstance(prop)) {
                                                typemsg = "Referenced property '"+prop.getClass().getName()+"' is not an instance of '"+clname+"'";
                                            } else {
                                                ga.setTypeClass(type.asSubclass(GProp.class));
                                            }
                                        }
                                    } catch (Throwable e) {
                                        typemsg = "Class '" + clname + "' is not found or is not an IIZI class: " + e.getMessage();
                                    }
                                    if (typemsg != null) {
                                        processor.javaSource.addProblem(new AnnotationProblem(250, 253, typemsg, positions[0], positions[1], unit.getLineNumber(positions[0])));
                                    }
                                }
                                clname = processor.getMemberValue(unit, params, "value", positions);
                                if ((clname != null) && !clname.isEmpty()) {
                                    String typemsg = null;
                                    try {
                                        // The value class must equal one of the property's value
                                        // classes exactly, so a subclass does not match; a match
                                        // is stored on the annotation. With no resolved property,
                                        // the class is only loaded, neither checked nor stored.
                                        Class<?> type = getClass().getClassLoader().loadClass(clname);
                                        if (prop != null) {
                                            boolean ok = false;
                                            for (Class c : prop.getValueClasses()) {
                                                if (type.equals(c)) {
                                                    ga.setValueClass(type);
                                                    ok = true;
                                                    break;
                                                }
                                            }
                                            if (!ok) {
                                                StringBuilder b = new StringBuilder();
                                                for (Class c : prop.getValueClasses()) {
                                                    if (b.length() > 0) {
                                                        b.append(", ");
                                                    }
                                                    b.append(c.getCanonicalName());
                                                }
                                                typemsg = "Referenced property '" + prop.getClass().getName() + "' value class '" + clname + "' mismatch, must be one of: " + b;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        typemsg = "Class '" + clname + "' is not found or is not an IIZI class: " + e.getMessage();
                                    }
                                    if (typemsg != null) {
                                        processor.javaSource.addProblem(new AnnotationProblem(250, 254, typemsg, positions[0], positions[1], unit.getLineNumber(positions[0])));
                                    }
                                }                            
                            }
                                                        
                            break;
                                
                    }
                }
            }
        }        
        // Returning true lets the visitor enter the member values, so annotations and invocations
        // nested inside are visited too.
        return true;
    }
    
    /*
     * Visit a MarkerAnnotation
     * 
     * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MarkerAnnotation)
     */
    @Override
    public boolean visit(MarkerAnnotation ma) {
        IAnnotationBinding ab = ma.resolveAnnotationBinding();
        if (ab != null) {
            AnnotationType atype = GAnnotation.getFQNType(ab.getAnnotationType().getQualifiedName());
            // Only reference annotation types are checked here; other marker annotations pass
            // without checks, and there are no members to visit.
            if (atype != null && atype.processor != null) {
                positions[0] = positions[1] = positions[2] = 0;
                validateReferenceAnnotation(atype,ma);     
            }
        }
        return false;
    }
         
    @Override
    public boolean visit(MethodInvocation mi) {
        // The IMethodBinding will have the FQN parameter types
        IMethodBinding imb = mi.resolveMethodBinding();
        if (imb != null) {
            // Annotated String Literal are the same as String
            ITypeBinding[] ptb = imb.getParameterTypes();
            List args = mi.arguments();
            // Per call, only the first String parameter carrying exactly one type annotation of a
            // reference type is checked, since the loop breaks after it. A call with fewer
            // arguments than parameters, such as a varargs call without variable arguments, is not
            // checked.
            int pcount = ptb.length;
            for (int argNr = 0; argNr < pcount; argNr++) {
                if (ptb[argNr].getQualifiedName().equals("java.lang.String")) {
                    IAnnotationBinding[] abx = ptb[argNr].getTypeAnnotations();
                    if (abx.length == 1) {
                        AnnotationType atype = GAnnotation.getFQNType(abx[0].getAnnotationType().getQualifiedName());
                        if (atype != null && atype.processor != null) {    
                            // Check only if all arguments are specified
                            if (args.size() >= pcount) {
                                processor.checkInvocationReferenceArgs(unit, mi, imb, ptb, args, atype, argNr, pcount, positions);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Returning true keeps visiting the arguments, so nested calls are checked too.
        return true;
    }
    
    /**
     * Checks a reference annotation placed on a final single-variable field or local declaration,
     * or on the String type inside a cast. It resolves the literal against the scope or the root
     * container, records a GAnnotation and marks the designer property.
     */
    private void validateReferenceAnnotation(AnnotationType atype,ASTNode annotation) {
        GProp scope = null;
        Class scopeClass = atype.processor.getScopeClass();
        Expression value = null;
        String clazz = null;
        String msg = null;
        // This local array shadows the field, so this method's positions never reach the visitor's
        // shared array.
        int[] positions = new int[3];
        int errpos = 0, errlen = 0;
        String prefix = null;
        // For a scoped type, the enclosing class's scope ref is the prefix; when it is missing,
        // findEnclosingRefValue has already reported that and nothing else is checked.
        if (scopeClass != null) {
            prefix = processor.findEnclosingRefValue(unit,annotation,null,atype,true,positions);
            if (prefix == null) {
                return;
            }
        }
        ASTNode p = annotation.getParent();
        if (p instanceof FieldDeclaration) {
            FieldDeclaration fd = (FieldDeclaration) p;
            List fl = fd.fragments();
            // Multi-variable declarations are rejected with a range from the first fragment's
            // start to the last fragment's end, as in visit(NormalAnnotation).
            if (fl.size() != 1) {
                StringBuilder b = new StringBuilder();
                for (Object o3 : fl) {
                    VariableDeclarationFragment vf = (VariableDeclarationFragment) o3;
                    if (b.length() > 0) {
                        b.append(", ");
                    }
                    b.append("'").append(vf.getName().getIdentifier()).append("'");
                    if (errpos == 0) {
                        errpos = vf.getStartPosition();
                    }
                    errlen = vf.getStartPosition() + vf.getLength() - 1;
                }
                msg = "Reference annotation '@"+atype.name()+"': multiple variable declaration is not supported: " + b;
            } else {
                // Single variable declaration
                VariableDeclarationFragment vf = (VariableDeclarationFragment) fl.get(0);
                clazz = "field '"+vf.getName().getIdentifier()+"'";
                // A declaration without an initializer leaves value null, so nothing further is
                // checked beyond the final-modifier problem.
                value = vf.getInitializer();
                if ((fd.getModifiers() & Modifier.FINAL) != Modifier.FINAL) {
                    errpos = fd.getStartPosition();
                    processor.javaSource.addProblem(new AnnotationProblem(290, 291, "@"+atype+" annotated "+clazz+" must be final", errpos, fd.getLength() + errpos - 1, unit.getLineNumber(errpos)));
                    // errpos is reset so the final problem's position does not become the range of
                    // a later message.
                    errpos = 0;
                }
            }
        } else if (p instanceof VariableDeclarationStatement) {
            VariableDeclarationStatement vds = (VariableDeclarationStatement) p;
            List fl = vds.fragments();
            if (fl.size() != 1) {
                StringBuilder b = new StringBuilder();
                for (Object o3 : fl) {
                    VariableDeclarationFragment vf = (VariableDeclarationFragment) o3;
                    if (b.length() > 0) {
                        b.append(", ");
                    }
                    b.append("'").append(vf.getName().getIdentifier()).append("'");
                    if (errpos == 0) {
                        errpos = vf.getStartPosition();
                    }
                    errlen = vf.getStartPosition() + vf.getLength() - 1;
                }
                msg = "Reference annotation '@"+atype.name()+"': multiple variable declaration is not supported: " + b;
            } else {
                // Single variable declaration
                VariableDeclarationFragment vf = (VariableDeclarationFragment) fl.get(0);
                clazz = "variable declaration '"+vf.getName().getIdentifier()+"'";
                value = vf.getInitializer();
                if ((vds.getModifiers() & Modifier.FINAL) != Modifier.FINAL) {
                    errpos = vds.getStartPosition();
                    processor.javaSource.addProblem(new AnnotationProblem(290, 291, "@"+atype+" annotated "+clazz+" must be final", errpos, vds.getLength() + errpos - 1, unit.getLineNumber(errpos)));
                    errpos = 0;
                }           
            }            
        } else if (p instanceof SimpleType) {
            // A type annotation on a simple type, as in (@A String) "x", is accepted only inside a
            // cast, and the cast's operand becomes the value.
            ASTNode pp = p.getParent();
            if (pp instanceof CastExpression) {
                clazz = "type cast reference";
                value = ((CastExpression)pp).getExpression();
            } else {
                msg = "Invalid location for reference annotation '@"+atype.name()+"'";    
            }
        } else {
            msg = "Invalid location for reference annotation '@"+atype.name()+"'";
        }
        // From here on, problems about the value mark the value expression.
        if (value != null) {
            errpos = value.getStartPosition();
            errlen = errpos + value.getLength()-1;
            // Any expression other than a string literal or text block, e.g. a constant name or a
            // concatenation, is rejected.
            if (!(value instanceof StringLiteral) && !(value instanceof TextBlock)) {
                if (msg == null) {
                    msg = "Reference annotation '@"+atype.name()+"': String literal or text block expected after "+clazz;
                }
            } else {
                String refValue = AnnotationSourceProcessor.getStringLiteralValue(value);
                if (refValue == null) {
                    msg = "Reference annotation '@"+atype.name()+"': undefined (null) reference";
                } else {                                            
                    if (scopeClass != null) {
                        // The scope prefix is resolved as a path from the container's root parent,
                        // not through getPropFromReference as in the invocation checks.
                        scope = ((AnnotationsContainer)processor.container).getRootParent().getPropFromPath(prefix);
                        if (scope == null) {
                            processor.javaSource.addProblem(new AnnotationProblem(250,251,"Scope reference '"+prefix+"' not found",positions[0],positions[1],unit.getLineNumber(positions[0]))); 
                        } else {
                            scope = Activator.fileToData(scope);
                            if (!scopeClass.isInstance(scope)) {
                                msg = atype.refDescription+" scope reference '"+prefix+"' must be an instance of "+scopeClass.getName()+" but is "+scope.getClass().getName();
                            } else {
                                try {
                                    // The GAnnotation is created only once per value start
                                    // position and receives positions[2], the start of the
                                    // enclosing scope annotation.
                                    GProp ref = atype.processor.resolveReference(scope, refValue);
                                    if (((AnnotationsContainer) processor.container).getAnnotation(value.getStartPosition()) == null) {
                                        new GAnnotation((AnnotationsContainer) processor.container, atype, ref, value,positions[2]);
                                    }
                                    if (ref != null) {
                                        processor.markDesignerProp(value,ref);
                                    }
                                } catch (PropTypeException ex) {
                                    msg = ex.getMessage();
                                } catch (NotFoundException ex) {
                                    // A reference that is not found is reported on the literal
                                    // directly, while a PropTypeException goes through msg and the
                                    // shared report at the end.
                                    processor.javaSource.addProblem(new AnnotationProblem(250, 251, ex.getMessage(), errpos, errlen, unit.getLineNumber(errpos)));
                                }
                            }
                        }
                    } else {
                        // Reference resolved on the root container
                        try {
                            // Without a scope class, the literal is resolved against the root
                            // container that the processor's parse stored in rootProp.
                            GProp prop = atype.processor.resolveReference((GProp)processor.rootProp, refValue);
                            if (((AnnotationsContainer) processor.container).getAnnotation(value.getStartPosition()) == null) {
                                new GAnnotation((AnnotationsContainer) processor.container,atype,prop,value,positions[2]);
                            }                            
                            if (prop != null) {
                                processor.markDesignerProp(value,prop);
                            }
                        } catch (PropTypeException e) {
                            msg = e.getMessage();
                        } catch (NotFoundException e) {
                            processor.javaSource.addProblem(new AnnotationProblem(250, 251, e.getMessage(), errpos, errlen, unit.getLineNumber(errpos)));
                        }                        
                    }                       
                }  
            }
        }
        if (msg != null) {
            // Messages without a range of their own, such as an invalid location, cover the whole
            // annotation.
            if (errpos == 0) {
                errpos = annotation.getStartPosition();
                errlen = errpos + annotation.getLength() - 1;
            }
            processor.javaSource.addProblem(new AnnotationProblem(280, 255, msg, errpos, errlen, unit.getLineNumber(errpos)));
        }
    }
    
    
}
