/*
 * Checks the annotations of one Java compilation unit against the project's property model and
 * records the results in the shared AnnotationsContainer and the parsed source, as problems and
 * designer-property markers. parse clears the previous results and looks up the project's root
 * property container into rootProp. If one is found, it walks the unit with an AnnotationVisitor,
 * which calls back into the helpers here to read and validate annotation members, resolve scope
 * prefixes from the enclosing class and check annotated String arguments of method calls.
 * reconcile reruns the whole parse, and the refactor hooks hand pending edits of changed
 * annotations to the container.
 */
package com.zaltenex.java.parser.annotation;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaProject;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropTypeException;

import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImplicitTypeDeclaration;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;

/**
 * Every cast of container to AnnotationsContainer in this class assumes the container is the kind
 * createPropertyContainer builds; rootProp only holds a value for the current unit after parse has
 * run.
 */
class AnnotationSourceProcessor extends JavaSourceFileProcessor {
    
   
    /** The root property container where references without scope are resolved */
    PropCnr rootProp;
    
    AnnotationSourceProcessor(IJavaSourceParser p) {
        super(p);
    }
      
    /**
     * Nothing is released here; rootProp is simply replaced by the next parse.
     */
    @Override
    public void dispose() {
    }

    /** Create the annotations container */
    public AnnotationsContainer createContainer(ParsedJavaSource javaSource) {
        // The source argument is not used; the container receives its parsed source in
        // onInitialize instead.
        return new AnnotationsContainer();
    }
    
    /**
     * Links the container to the parsed source that this processor fills with problems and
     * markers.
     */
    @Override
    public void onInitialize() {
        ((AnnotationsContainer) container).setParsedSource(javaSource);
    }
    
    @Override
    public void onRestoreContainerClone() {
        for (GAnnotation annotation : ((AnnotationsContainer) container).getAnnotations()) {
            annotation.resolve(false,null);
        }
    }
    
    @Override
    public boolean isReparseRequired() {
        // A reparse is requested only when the container holds at least one annotation, so a unit
        // without annotations is not reparsed through this check.
        return ((AnnotationsContainer) container).hasAnnotations();
    }

    /**
     * Get value of StringLiteral or TextBlock expression
     */
    static String getStringLiteralValue(Expression sl) {
        // Callers treat a non-null result as the test for "is a string literal or text block"; any
        // other expression, including null, gives null. The result is the literal's content
        // without quotes or escapes, e.g. the source literal "p:/x" gives p:/x.
        if (sl instanceof StringLiteral) {
            return ((StringLiteral) sl).getLiteralValue();
        } else if (sl instanceof TextBlock) {
            return ((TextBlock) sl).getLiteralValue();
        } else {
            return null;
        }
    }
        
    /** Find and mark reference in a String expression */
    public void markReferenceInString(Expression sl, String reference) {
        // Only strings with a non-empty prefix before ':/' are looked up, e.g. "proj:/forms/main"
        // (':/' at index 4) qualifies while ":/x" (index 0) and "main" (-1) do not. A reference
        // that does not resolve is not marked and adds no problem.
        if (reference.indexOf(":/") > 0) {
            GProp prop = ((AnnotationsContainer) container).getPropFromReference(reference);
            if (prop != null) {
                markDesignerProp(sl,prop);
            }        
        }
    }
    
    /** Mark a designer property at the position of the expression */
    public void markDesignerProp(Expression sl,GProp<?> prop) {
        // Properties without a designer counterpart are skipped silently. The marker covers the
        // expression's whole source range, so for a string literal it includes the quotes.
        DesignerProp dprop = PropHelper.getDesignerProp(prop);
        if (dprop != null) {
            javaSource.addDesignerPropFromPositionInString(sl.getStartPosition(),sl.getLength(),dprop);                        
        }        
    }
    
    
    /** get String representation of an evaluated expression, such as class name and string literals */ 
    public String getExpressionValue(Expression exp) {
        // The value is taken from the first form that applies: a string literal or text block
        // (also scanned for a project reference to mark), a compile-time String constant such as a
        // static final field or "a" + "b", the expression's type name, and finally the
        // expression's source text when no binding resolves. Only the literal case adds a designer
        // marker.
        String result;
        String lit = getStringLiteralValue(exp);
        if (lit != null) {
            markReferenceInString(exp,lit);
            result = lit;
        } else {
            Object val = exp.resolveConstantExpressionValue();
            if (val instanceof String) {
                result = (String)val;
            } else {                                            
                ITypeBinding ib = exp.resolveTypeBinding();
                if (ib != null) {
                    String s = ib.getQualifiedName();
                    // A class literal has type Class<...>; the 16-character prefix
                    // "java.lang.Class<" and the trailing '>' are cut off, e.g.
                    // "java.lang.Class<java.lang.String>" becomes "java.lang.String". Other typed
                    // expressions yield their own type name, so the constant true yields
                    // "boolean".
                    result = (s.startsWith("java.lang.Class<") && s.endsWith(">")) ?  s.substring(16,s.length()-1) : s;
                } else {
                    result = exp.toString();
                }
            }            
        }        
        return result;
    }

    /** get value string of a member and its start and end position */
    final String getMemberValue(CompilationUnit unit, List<MemberValuePair> params,String memName,int[] position) {
        // Returns the value of the first pair named memName, or null when there is none, in which
        // case position is left untouched. On a match, position[0] and position[1] receive the
        // value expression's start and inclusive end, e.g. start 120 with length 10 gives 120 and
        // 129. The unit argument is not used.
        for (Object o1 : params) {
            MemberValuePair mvp = (MemberValuePair) o1;
            if (memName.equals(mvp.getName().getIdentifier())) {
                Expression exp = mvp.getValue();
                position[0] = exp.getStartPosition();
                position[1] = position[0] + exp.getLength() - 1;
                return getExpressionValue(exp);  
            }            
        }
        return null;
    }
    
    /** get value string of a member and its position, where the value must not be empty (unless allowed),
     * must not start with a slash when empty values are allowed and must not end with a slash */
    final String getValidatedMemberValue(CompilationUnit unit, List<MemberValuePair> params,String memName,boolean allowEmpty,int[] position) {
        // The checks run in order and only the first failure is reported; a rejected value becomes
        // null, just like a missing member, which adds no problem. With allowEmpty true an empty
        // string passes and "/a" is rejected; with allowEmpty false "" is rejected; "a/" is
        // rejected either way.
        String result = getMemberValue(unit,params,memName,position);
        if (result != null) {
            String msg = null;
            if (allowEmpty && result.startsWith("/")) {
                msg = "Parameter '"+memName+"' value must be relative and cannot refer to the root and cannot start with a slash ('/'): "+result;
            } else if (!allowEmpty && result.isEmpty()) {
                msg = "Parameter '"+memName+"' value is empty";
            } else if (result.endsWith("/")) {
                msg = "Parameter '"+memName+"' value cannot end with a slash ('/'): "+result;
            }
            if (msg != null) {
                result = null;
                int pos = position[0];
                // The problem spans the member's value expression, using the positions
                // getMemberValue has just stored.
                javaSource.addProblem(new AnnotationProblem(250,251,msg,pos,position[1],unit.getLineNumber(pos))); 
            }
        }
        return result;            
    }

    /** Get the reference the scope annotation of an enclosing type declaration, may be null if not found */
    final String findEnclosingRefValue(CompilationUnit unit, ASTNode exp,List<MemberValuePair> params,AnnotationType atype,boolean allowEmpty,int[] position) {
        // n starts as the given node and is narrowed to the enclosing type's name once one is
        // found, so the missing-scope problem lands on the class name where possible.
        ASTNode n = exp;  // the node to use for problem marker
        String clazz = "";
        // With allowEmpty false, the annotation's own 'name' member is read as a relative path (no
        // leading or trailing slash, empty allowed). When it is missing or rejected, the search is
        // skipped and control reaches the problem report below. With allowEmpty true, no member is
        // read and the scope's ref alone is returned.
        String refPart = allowEmpty?null:getValidatedMemberValue(unit,params,"name",true,position);
        if (allowEmpty || refPart != null) {
            String fqn = atype.scope.fqn;
            ASTNode p = exp.getParent();
            
            // Only the nearest enclosing type declaration is examined: the loop breaks on the
            // first one whether or not it carries the scope annotation, so an outer class's scope
            // never applies to a nested class.
            while (p != null) {
                if (p instanceof AbstractTypeDeclaration) {
                    AbstractTypeDeclaration dec = (AbstractTypeDeclaration) p;
                    // For an implicit type declaration the marker node stays as it was.
                    if (!(dec instanceof ImplicitTypeDeclaration)) {
                        n = dec.getName(); 
                    }
                    ITypeBinding tb = dec.resolveBinding();  // Class or Interface
                    if (tb != null) {
                        clazz = "'"+tb.getName()+"' ";
                        for (IAnnotationBinding ab : tb.getAnnotations()) {
                            if (fqn.equals(ab.getAnnotationType().getQualifiedName())) {
                                // now we know that the scope is matching
                                for (IMemberValuePairBinding mv : ab.getAllMemberValuePairs()) {
                                    if ("ref".equals(mv.getName())) {
                                        // position[2] records where the scope annotation is
                                        // declared, falling back to the type declaration when the
                                        // annotation's node is not found in this unit.
                                        ASTNode declNode = unit.findDeclaringNode(ab);
                                        if (declNode == null) {
                                            declNode = p; // fall-back, but should not be the case
                                            System.err.println("FALLBACK, node not found for "+ab);
                                        }
                                        position[2] = declNode.getStartPosition();
                                        Object val = mv.getValue();
                                        if (val instanceof String) {
                                            String s = (String) val;
                                            // Joins the scope reference and the relative name,
                                            // e.g. scope ref "proj:/forms/main" and name "ok" give
                                            // "proj:/forms/main/ok"; a null or empty name returns
                                            // the scope ref unchanged. A ref value that is not a
                                            // String returns null without adding a problem.
                                            return ((refPart == null) || refPart.isEmpty()) ? s : s+'/'+refPart;
                                        }
                                        return null;
                                    }
                                }
                            }
                        }       
                    }
                    break;
                }
                p = p.getParent();
            }
        }
        // Report the missing scope annotation
        String fieldstr = "";
        // The text appended to the message names what the annotation sits on. For a field
        // declaration it lists all fragment names, e.g. " on fields 'a', 'b'". For other parents
        // it uses any public getName() returning a SimpleName, such as on a method or type
        // declaration. Anything else leaves the text empty.
        ASTNode p = exp.getParent();
        if (p != null) {
            if (p instanceof FieldDeclaration) {
                FieldDeclaration fd = (FieldDeclaration) p;
                List fl = fd.fragments();
                StringBuilder b = new StringBuilder();
                for (Object o1 : fl) {
                    VariableDeclarationFragment vf = (VariableDeclarationFragment) o1;
                    if (b.length() > 0) {
                        b.append(", ");
                    }
                    b.append("'").append(vf.getName().getIdentifier()).append("'");
                }
                int fc =fl.size(); 
                fieldstr = (" on "+ ((fc>1)?"fields ":"field ") + b);
            } else {
                // maybe some other kind of declaration
                try {
                    Method m = p.getClass().getMethod("getName");
                    SimpleName sn = (SimpleName) m.invoke(p);
                    fieldstr = (" on '"+sn.getIdentifier()+"'");
                } catch (Exception exx) {
                    //ignore
                }
            }
        }
        
        int pos = n.getStartPosition();
        // Reached whenever no matching scope ref was returned. The problem covers n: the enclosing
        // type's name if one was found, otherwise the given node.
        javaSource.addProblem(new AnnotationProblem(250,252,"Missing '@"+atype.scope+"' annotation on class "+clazz+"for annotation '@"+atype+"'"+fieldstr,pos,pos+n.getLength()-1,unit.getLineNumber(pos))); 
        return null;
    }
       
    /**
     * Annotations, signature cache, problems and string markers are all cleared first, so nothing
     * from the previous parse survives even when the method returns early below, but the changed
     * annotations whose edits are not written yet: they take their places in this parse.
     */
    @Override
    public void parse(CompilationUnit unit) throws CoreException {
        ((AnnotationsContainer) container).clearAnnotations();
        javaSource.clearSignatureCache();
        javaSource.removeAllProblems();
        javaSource.resetDesignerPropFromPositionInString();
        
        // rootProp is refreshed on every parse. When the unit has no Java project, the project is
        // not known to JavaManager or it has no root container, the visit is skipped, so this pass
        // adds no problems and no markers.
        IJavaProject jp = javaSource.getJavaProject();
        JavaProject project = (jp == null) ? null : JavaManager.getInstance().getJavaProject(jp.getProject());
        rootProp = (project == null) ? null : project.getJavaRootContainer();
        if (rootProp == null) {
            return;
        }
        // The visitor works through this processor: it reads rootProp, container and javaSource
        // and calls the helpers above, so rootProp must be set before accept.
        // keepChangedAnnotations runs only after the whole tree has been visited.
        AnnotationVisitor ann = new AnnotationVisitor(this,unit);        
        unit.accept(ann);    
        ((AnnotationsContainer) container).keepChangedAnnotations(unit);

    }
    

    @Override
    public void reconcile(ReconcileContext context,CompilationUnit unit) {
        try {         
            // Every reconcile runs a full parse of the unit, and the reconcile context is not
            // used. A CoreException is logged as a warning and not passed on to the caller.
            parse(unit);
        } catch (CoreException e) {
            ILog.WARNING(AnnotationSourceProcessor.class,"Could not update annotations",e);            
        }
    }
    
    @Override
    public boolean isRefactorRequired() {
        // A refactor commit is requested only while the container holds changed annotations.
        return ((AnnotationsContainer) container).hasChangedAnnotations();
    }

    @Override
    public void onRefactorCommit(MultiTextEdit edit) {
        // Errors from the container's edit are logged as severe and not rethrown to the caller.
        try {
            ((AnnotationsContainer) container).applyEdit(edit);
        } catch (MalformedTreeException | JavaModelException | IllegalArgumentException e) {
            ILog.SEVERE(AnnotationSourceProcessor.class,"Refactor failed",e);
        }
    }
    
    /** check a reference annotated String argument of a method invocation */
    final void checkInvocationReferenceArgs(CompilationUnit unit,MethodInvocation mi,IMethodBinding imb,ITypeBinding[] ptb,List<Expression> args,AnnotationType atype,int argNr,int pcount,int[] position) {            
        // check that the following parameter is a Class type argument and extract the referenced class
        Expression clazz = null;
        // refc is the class named by the following Class<...> parameter, kept only if the
        // annotation type accepts it; clazz is that argument expression. Both stay null when there
        // is no following parameter or it is not a Class parameter. refc also stays null when the
        // argument is not a class literal. In those cases the full check further down does not
        // run.
        Class refc = null;
        if (((argNr+1) < pcount)) {  // following parameter ...
            String pq = ptb[argNr+1].getQualifiedName();
            if (pq.startsWith("java.lang.Class<")) {
                clazz = (Expression) args.get(argNr+1); 
                if (clazz instanceof TypeLiteral) {                         
                    // The class name comes from the method's parameter type binding, not from the
                    // literal's text, e.g. a parameter of type
                    // "java.lang.Class<com.galvedor.prop.GProp>" yields "com.galvedor.prop.GProp",
                    // the text between the first '<' and the last '>'.
                    int p1 = pq.indexOf('<');
                    int p2 = pq.lastIndexOf('>');
                    if (p2 > 0) {
                        String msg = null;
                        String s = pq.substring(p1+1,p2);
                        // Only classes under com.galvedor. are loaded. A load failure leaves refc
                        // null and adds no problem.
                        if (s.startsWith("com.galvedor.")) {
                            try {                    
                                refc = Class.forName(s);
                                // A class the annotation type does not accept is reported, and
                                // refc is cleared so the checks that need it are skipped.
                                if (!atype.isReferenceClassAllowed(refc)) {
                                    msg = "The "+atype.refDescription+" reference type '"+s+"' is not of correct type";
                                    refc = null;                                        
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            msg = "The "+atype.refDescription+" reference type '"+s+"' is not of correct IIZI type";
                        }
                        if (msg != null) {
                            int pos = clazz.getStartPosition();
                            // Class-type problems are placed on the Class argument.
                            javaSource.addProblem(new AnnotationProblem(280,255,msg,pos,pos+ clazz.getLength()-1,unit.getLineNumber(pos))); 
                        }
                    }
                }                            
            }
        }                                 
        // The String argument is accepted in three forms: a cast (@A String) around a literal, a
        // plain literal or text block, or a simple name of a final local variable or field
        // initialised with a literal. ab is set only when the annotation is found on the cast type
        // or on the variable's type, and value is the literal expression to check.
        Expression arg = (Expression) args.get(argNr);
        IVariableBinding vb;
        // CastExpression(arg='XXXX', type=(@RefOfTypeString String))
        String msg = null;
        Expression value = null;
        IAnnotationBinding ab = null;
        if (arg instanceof CastExpression) {
            boolean ok = false;
            CastExpression ce = (CastExpression) arg;
            ITypeBinding tb = ce.getType().resolveBinding();
            if (tb != null) {                    
                for (IAnnotationBinding a : tb.getTypeAnnotations()) {
                    if (a.getAnnotationType().getQualifiedName().equals(atype.fqn)) {
                        ab = a;
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) {
                int pos = arg.getStartPosition();
                // A cast whose type lacks this annotation is reported, but its inner literal is
                // still taken as value, so the reference itself is checked by the branch for
                // unannotated values below.
                javaSource.addProblem(new AnnotationProblem(300,292,"Expected (@"+atype+" String) cast",pos,pos+arg.getLength()-1,unit.getLineNumber(pos))); 
            }
            Expression exp = ce.getExpression();
            if (getStringLiteralValue(exp) != null) {
                value = exp;
            }                
        } else if (getStringLiteralValue(arg) != null) {
            value = arg;
        } else if ((arg instanceof SimpleName) && (refc != null)) {
            // check that the variable is final
            // Extract annotation from variable Declaration
            SimpleName sn = (SimpleName)arg;
            // Reached only when refc is set, i.e. when the call also passes an accepted class
            // literal.
            IBinding b = sn.resolveBinding();  // IVariableBinding VariableDeclaration
            if (b instanceof IVariableBinding) {
                vb = (IVariableBinding) b;
                // findDeclaringNode only finds declarations in this compilation unit, so a
                // constant declared in another file is not followed and value stays null.
                ASTNode node = unit.findDeclaringNode(vb);
                if (node instanceof VariableDeclarationFragment) {
                    VariableDeclarationFragment vf = (VariableDeclarationFragment) node;
                    Expression exp = vf.getInitializer();
                    if (getStringLiteralValue(exp) != null) {
                        ASTNode p = vf.getParent();
                        if (p instanceof VariableDeclarationStatement) {
                            VariableDeclarationStatement vds = (VariableDeclarationStatement) p;
                            // Only final declarations are accepted; a non-final variable leaves
                            // value null and this argument is not checked further.
                            if ((vds.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                                value = exp;
                                boolean ok = false;
                                for (IAnnotationBinding a : vb.getType().getTypeAnnotations()) {
                                    if (a.getAnnotationType().getQualifiedName().equals(atype.fqn)) {
                                        ab = a;
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok) {
                                    int pos = vf.getStartPosition();
                                    javaSource.addProblem(new AnnotationProblem(290,292,"Missing '@"+atype+"' annotation on variable declaration '"+vb.getName()+"'",pos,pos+vf.getLength()-1,unit.getLineNumber(pos))); 
                                }
                            }
                        } else if (p instanceof FieldDeclaration) {
                            FieldDeclaration fd = (FieldDeclaration)p;
                            if ((fd.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                                value = exp;
                                boolean ok = false;
                                for (IAnnotationBinding a : vb.getType().getTypeAnnotations()) {
                                    if (a.getAnnotationType().getQualifiedName().equals(atype.fqn)) {
                                        ab = a;
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok) {
                                    int pos = vf.getStartPosition();
                                    javaSource.addProblem(new AnnotationProblem(290,292,"Missing '@"+atype+"' annotation on field declaration '"+vb.getName()+"'",pos,pos+vf.getLength()-1,unit.getLineNumber(pos))); 
                                }
                            }                                
                        }
                    }
                }
            }
        }
        // The full check needs a literal value, an accepted reference class, the Class argument
        // and the annotation binding. mdnode is the annotation as written in this unit; when it is
        // not in this unit, nothing is checked.
        if (value != null && refc != null && clazz != null && ab != null) {
            ASTNode mdnode = unit.findDeclaringNode(ab);
            if (mdnode != null) {
                /*
                     Check for @scope annotation and check reference
                 */
                String s = getStringLiteralValue(value);
                GProp ref = null;
                // With a scope class, the literal is resolved relative to the ref of the enclosing
                // class's scope annotation, looked up from the annotation node with allowEmpty
                // true, so no 'name' member is read. If that prefix is missing or its property is
                // not an instance of the scope class, only what findEnclosingRefValue reported
                // remains.
                Class scope = atype.processor.getScopeClass();
                int problemType = 0;                    
                if (scope != null) {
                    String prefix = findEnclosingRefValue(unit,mdnode,null,atype,true,position);
                    if (prefix != null) {
                        ref = ((AnnotationsContainer) container).getPropFromReference(prefix);
                        if (scope.isInstance(ref)) {                                    
                            try {
                                // refc.isInstance(null) is false, so a reference that resolves to
                                // null is reported as not being of the class's instance and is
                                // then not marked.
                                ref = atype.processor.resolveReference(ref, s);
                                // after prefix the reference matches static annotated type
                                if (!refc.isInstance(ref)) {
                                    problemType = 255;
                                    msg = "Referenced "+atype.refDescription+" '"+s+"' is not of "+refc.getName()+" instance and called method '"+imb.getName()+"' will return null"; 
                                }
                                if (ref != null) {
                                    markDesignerProp(value,ref);
                                }
                            } catch (PropTypeException e) {
                                problemType = 255;
                                msg = e.getMessage();
                            } catch (NotFoundException e) {
                                // The two exceptions set different problem codes, and their
                                // messages are used as they are.
                                problemType = 251;
                                msg = e.getMessage();
                            }                    
                        }
                    }
                } else {
                    // Reference resolved on the root container
                    try {
                        ref = atype.processor.resolveReference((GProp) rootProp, s);
                        // In the root case the literal is recorded as a GAnnotation once per start
                        // position, with -1 in the last argument where the other constructions
                        // pass a scope annotation position; the scoped case above records none.
                        if (((AnnotationsContainer) container).getAnnotation(value.getStartPosition()) == null) {
                            new GAnnotation((AnnotationsContainer) container,atype,ref,value,-1);
                        }
                        if (ref != null) {
                            markDesignerProp(value,ref);
                        }
                    } catch (PropTypeException e) {
                        problemType = 255;
                        msg = e.getMessage();
                    } catch (NotFoundException e) {
                        problemType = 251;
                        msg = e.getMessage();                            
                    }                        
                }
                if (msg != null) {
                    int pos = clazz.getStartPosition();
                    // The problem is placed on the Class argument rather than on the string.
                    javaSource.addProblem(new AnnotationProblem(250,problemType,msg,pos,pos+clazz.getLength()-1,unit.getLineNumber(pos))); 
                }
            }                                                            
        } else if (value != null && ab == null) {
            // No annotation of the value at all, we still must check the reference
            String s = getStringLiteralValue(value);
            // Reached for a literal without a matching annotation binding, e.g. a plain literal
            // argument, or a cast whose type lacks the annotation. Only scoped reference types are
            // checked here; without a scope class the value is not looked at.
            GProp ref = null;
            Class scope = atype.processor.getScopeClass();
            int problemType = 0;   
            if (scope != null) {
                String prefix = findEnclosingRefValue(unit,value,null,atype,true,position);
                if (prefix != null) {
                    ref = ((AnnotationsContainer) container).getPropFromReference(prefix);
                    if (scope.isInstance(ref)) {                                    
                        try {
                            // The resolved property's class must be accepted by the annotation
                            // type; only an accepted property is marked.
                            ref = atype.processor.resolveReference(ref, s);
                            // after prefix the reference matches static annotated type
                            if (!atype.isReferenceClassAllowed(ref.getClass())) {
                                problemType = 255;
                                msg = "Referenced "+atype.refDescription+" '"+s+"' is not a valid type, the method '"+imb.getName()+"' will return null or throw NotFoundException"; 
                            } else if (ref != null) {
                                markDesignerProp(value,ref);
                            }
                        } catch (PropTypeException e) {
                            problemType = 255;
                            msg = e.getMessage();
                        } catch (NotFoundException e) {
                            problemType = 251;
                            // Unlike the annotated branch, a missing reference gets its own
                            // message naming the called method, and the problem is placed on the
                            // string literal rather than the Class argument.
                            msg = "Referenced "+atype.refDescription+" '"+s+"' is not found, the method '"+imb.getName()+"' will return null or throw NotFoundException";                        
                        }                    
                    }
                }
                if (msg != null) {
                    int pos = value.getStartPosition();
                    javaSource.addProblem(new AnnotationProblem(250,problemType,msg,pos,pos+value.getLength()-1,unit.getLineNumber(pos))); 
                }                
            }                              
        }
    }
    
    @Override
    public GProp createPropertyContainer(ParsedJavaSource source) {
        // Delegates to createContainer, so the property container is a new AnnotationsContainer
        // each time.
        return createContainer(source);
    }
    
 }
