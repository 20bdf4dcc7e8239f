/*
 * Collects the target shape of one generated Java type (name, public, interface and abstract
 * flags, superclass, implemented interfaces, tags) and applies it to a JDT TypeDeclaration
 * obtained through the builder. generate() reuses the existing declaration when one is found and
 * otherwise creates a new one. It then applies modifiers, superclass, interfaces and annotations
 * in that order. The superclass and interfaces are rewritten only when a setter saw a changed
 * value (the dirty flags) or the declaration is new, so edits made in an existing declaration
 * survive while the model value stays the same. setOldValues seeds the previous superclass and
 * interfaces so later setter calls can detect changes and know which interfaces were generated
 * before.
 */
package com.galberio.codegen;

import com.galberio.core.Tag;
import com.galberio.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class GenerateType {

    private static final Logger log = Logger.getLogger(GenerateType.class);

    /**
     * Supplies the AST, the lookup of an existing declaration, name shortening and the comment,
     * javadoc and annotation helpers; every change to the declaration goes through it.
     */
    private final AbstractCodeGenerator builder;

    private boolean setInterface = false;

    private boolean setAbstract = false;

    /**
     * Records that this object added the 'abstract' modifier itself, so generateModifiers later
     * removes 'abstract' only in that case and leaves a hand-written one alone.
     */
    private boolean generatedAbstract = false;

    private String name;

    private boolean setPublic = false;

    private String superclass;

    /**
     * Set by setSuperclass when the value actually changes; cleared once generateSuperClass has
     * written the extends clause.
     */
    private boolean superclassDirty = false;

    /**
     * The interface list replaced by the last changing setInterfaces call. generateInterfaces
     * removes from the declaration only names in this list that are absent from the new list, then
     * clears it.
     */
    private String[] oldInterfaces;

    private String[] interfaces;

    private boolean interfacesDirty = false;

    private Tag[] tags;

    public GenerateType(AbstractCodeGenerator builder) {
        this.builder = builder;
    }

    /**
     * Passing null sends null through both setters, which marks them dirty only if they currently
     * hold a value. Example: the old type had interfaces {A, B}; afterwards interfaces is {A, B},
     * and a later setInterfaces({B}) keeps {A, B} as oldInterfaces, so A is removed on generation.
     */
    void setOldValues(GenerateType oldType) {
        setSuperclass(oldType != null ? oldType.superclass : null);
        setInterfaces(oldType != null ? oldType.interfaces : null);
    }

    public void setInterface(boolean b) {
        this.setInterface = b;
    }

    public void setAbstract(boolean b) {
        this.setAbstract = b;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublic(boolean b) {
        this.setPublic = b;
    }

    public void setSuperclass(String name) {
        // Comparing before assigning keeps the dirty flag unset when the same superclass is set
        // again, so an unchanged value does not overwrite the declaration.
        if (!Util.equalObjects(superclass, name)) {
            if (log.isDebugEnabled())
                log.debug(name + ": setSuperclass(" + superclass + ")");
            this.superclass = name;
            superclassDirty = true;
        } else {
            if (log.isDebugEnabled())
                log.debug(name + ": setSuperclass(" + superclass + "): no changes");
        }
    }

    public void setInterfaces(String[] interfaces) {
        if (!Util.arrayEquals(this.interfaces, interfaces)) {
            if (log.isDebugEnabled())
                log.debug(name + ": setInterfaces(" + Arrays.toString(interfaces) + ")");
            // The replaced list is kept so generateInterfaces can tell generated super-interfaces,
            // which may be removed, from ones it never produced.
            this.oldInterfaces = this.interfaces;
            this.interfaces = interfaces;
            interfacesDirty = true;
        } else {
            if (log.isDebugEnabled())
                log.debug(name + ": setInterfaces(" + Arrays.toString(interfaces) + "): no changes");
        }
    }

    public void setTags(Tag[] tags) {
        this.tags = tags;
    }

    /**
     * The order matters: the declaration must be found or created before any modifier, superclass,
     * interface or annotation is applied to it.
     */
    public void generate() {
        boolean created = false;
        boolean generated = false;
        boolean regenerate = false;

        // A null result means no declaration exists yet, so the else branch builds a fresh one.
        TypeDeclaration type = builder.findOldType();

        if (type != null) {
            created = false;
            // The name, interface flag, modifiers, superclass, interfaces and annotations are
            // applied to an existing declaration either way; the comment and javadoc are rebuilt
            // only when the builder reports it as generated.
            generated = builder.isGenerated(type);
            type.setName(builder.simpleName(name));
            if (generated) {
                builder.buildComment(type);
            }
        } else {
            type = builder.type();
            created = true;
            generated = true;
            // A fresh declaration has no extends or implements entries, so regenerate forces both
            // to be written even when no setter marked them dirty.
            regenerate = true;
        }
        type.setInterface(setInterface);

        generateModifiers(type);

        generateSuperClass(regenerate, type);

        generateInterfaces(regenerate, type);

        generateAnnotations(type);

        if (generated)
            builder.buildJavadoc(this.tags, type);

        if (created || generated)
            builder.addGeneratedTag(type);
    }

    @SuppressWarnings("unchecked")
    private void generateSuperClass(boolean regenerate, TypeDeclaration type) {
        if (superclassDirty || regenerate) {
            if (log.isDebugEnabled())
                log.debug(name + " generate: superclass=" + superclass);
            if (this.superclass != null) {
                Type superType = ASTUtil.buildElementType(builder.ast, builder
                        .shortTypeName(superclass));
                type.setSuperclassType(superType);
            } else
                type.setSuperclassType(null);
            superclassDirty = false;
        }
    }

    private void generateAnnotations(TypeDeclaration type) {
        // All annotations are stripped before the list is rebuilt, so repeated generation does not
        // duplicate them.
        builder.removeAnnotations(type);
        ASTBuilder.AnnotationList annotations = new ASTBuilder.AnnotationList();
        builder.buildTypeAnnotationList(annotations);
        builder.generateAnnotations(type, annotations);
    }


    @SuppressWarnings("unchecked")
    private void generateInterfaces(boolean regenerate, TypeDeclaration type) {
        if (interfacesDirty || regenerate) {
            if (log.isDebugEnabled())
                log.debug(name + " generateInterfaces: interfaces=" + Arrays.toString(this.interfaces)
                        + ", oldInterfaces=" + Arrays.toString(this.oldInterfaces) + ", superInterfaceTypes="
                        + type.superInterfaceTypes());
            HashSet<String> oldSet = new HashSet<String>();
            HashSet<String> newSet = new HashSet<String>();
            HashSet<String> currentSet = new HashSet<String>();

            // Without a previous list, oldSet stays empty and no existing super-interface is
            // removed; the pass can then only add names.
            if (oldInterfaces != null) {
                for (String s : oldInterfaces) {
                    oldSet.add(s);
                }
                if (interfaces != null)
                    for (String s : interfaces) {
                        newSet.add(s);
                    }
                // Clearing makes the removal based on this previous list a one-time step; a later
                // pass needs another changing setInterfaces call to populate it again.
                oldInterfaces = null;
            }

            // An explicit iterator is used so i.remove() can drop entries from the live AST list
            // while it is being walked.
            for (Iterator<?> i = type.superInterfaceTypes().iterator(); i.hasNext();) {
                Type iface = (Type) i.next();
                String currentInterfaceName = ASTUtil.typeToString(iface);

                // Example: old {A, B}, new {B, C}, declaration lists A, B, D. A is removed; B and
                // D are kept (D was never generated); then C is added below.
                if (oldSet.contains(currentInterfaceName) && !newSet.contains(currentInterfaceName)) {
                    if (log.isDebugEnabled())
                        log.debug(name + " generateInterfaces: remove " + currentInterfaceName); // NON-NLS-1
                    i.remove();
                } else {
                    if (log.isDebugEnabled())
                        log.debug(name + " generateInterfaces: keep " + currentInterfaceName); // NON-NLS-1
                    currentSet.add(currentInterfaceName);
                }
            }

            // Names are matched on their string form from ASTUtil.typeToString, so only interfaces
            // not already present are appended, and duplicates are avoided.
            if (interfaces != null)
                for (String interfaceName : interfaces) {
                    if (!currentSet.contains(interfaceName)) {
                        if (log.isDebugEnabled())
                            log.debug(name + " generateInterfaces: add " + interfaceName); // NON-NLS-1
                        Type interfaceType = ASTUtil.buildType(builder.ast, interfaceName);
                        type.superInterfaceTypes().add(interfaceType);
                    }
                }
            interfacesDirty = false;
            if (log.isDebugEnabled())
                log.debug(name + " generateInterfaces finished: superInterfaceTypes="
                        + type.superInterfaceTypes() + "\n");
        }
    }

    private void generateModifiers(TypeDeclaration type) {
        // The public flag only ever adds visibility; setting it false does not remove an existing
        // public modifier.
        if (setPublic) {
            builder.setPublic(type);
        }

        Modifier abstractModifier = null;
        // The modifier list also holds annotations, hence the IExtendedModifier cast and
        // instanceof check before testing for 'abstract'.
        for (Object o : type.modifiers()) {
            IExtendedModifier mod = (IExtendedModifier) o;
            if (mod instanceof Modifier) {
                Modifier modifier = (Modifier) mod;
                if (modifier.isAbstract())
                    abstractModifier = modifier;
            }
        }

        if (this.setAbstract) {
            // A pre-existing 'abstract' leaves generatedAbstract unchanged, so a hand-written
            // modifier is not later treated as generated.
            if (abstractModifier == null) {
                log.debug(name + " generateModifiers: 'abstract'"); //$NON-NLS-1$
                type.modifiers().add(builder.ast.newModifier(Modifier.ModifierKeyword.ABSTRACT_KEYWORD));
                generatedAbstract = true;
            }
        } else if (generatedAbstract) {
            if (abstractModifier != null) {
                log.debug(name + " generateModifiers: remove 'abstract'"); //$NON-NLS-1$
                type.modifiers().remove(abstractModifier);
            }
            generatedAbstract = false;
        }
    }

}
