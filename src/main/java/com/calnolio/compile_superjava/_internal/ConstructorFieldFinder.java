package com.calnolio.compile_superjava._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.InvalidClassFileException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Given a ClassNode, produces a list of fields that are initialized
 * by default, i.e. without taking the actions of any additional
 * constructor into account. Since all constructors of a JVM class must start by
 * calling super(...) or this(...), this default initialization is either
 * the common initializations of all constructors or else 0,false or null.
 * <p>
 * 	We do this by looking at the PUT_FIELD instructions that occur in constructors right after e.g. the
 * 	call to Object::<init>. These are the initializations that JavaC produces for fields that have
 * 	an initial value. Note that this will also include initializations that happen in instance
 * 	initializer blocks that JavaC simply inserts into any constructor it can find.
 * </p>
 *
 */
final class ConstructorFieldFinder {
	
	@NotNull
	static LinkedHashMap<FieldNode, List<AbstractInsnNode>> findInitializedFields(@NotNull ClassNode classNode) {
		// Collectors.toMap throws IllegalStateException if two fields share a name.
		final Map<String, FieldNode> fieldsByName = classNode.fields.stream()
				.collect(Collectors.toMap(f -> f.name, Function.identity()));
		// A one-element array lets the lambda update the value. The longest constructor bounds the
		// number of lockstep steps, since each step advances every constructor by at least one
		// instruction.
		final int[] maxInstructions = {0};
		
		final List<ConstructorFieldFinder> constructorFinders = new ArrayList<>(1);
		classNode.methods.forEach(m -> {
			if (m.name.equals("<init>")) {
				maxInstructions[0] = Math.max(maxInstructions[0], m.instructions.size());
				constructorFinders.add(new ConstructorFieldFinder(classNode, m));
			}
		});
		
		if (constructorFinders.size() == 0) {
			throw new InvalidClassFileException(classNode, "No constructors found.");
		}
		
		return findInitializedFieldsIn(classNode, fieldsByName, maxInstructions[0], constructorFinders);
	}
	
	@NotNull
	private static LinkedHashMap<FieldNode, List<AbstractInsnNode>> findInitializedFieldsIn(@NotNull ClassNode classNode,
																						@NotNull Map<String, FieldNode> fieldsByName,
																						int maxInstructions, @NotNull List<ConstructorFieldFinder> constructorFinders) {
		final LinkedHashMap<FieldNode, List<AbstractInsnNode>> initializedFields = new LinkedHashMap<>(classNode.fields.size());
		boolean initializersMatch = true;
		Map<LabelNode, LabelNode> clonedLabels = new HashMap<>();
		List<AbstractInsnNode> thisRound = new ArrayList<>();
		AbstractInsnNode prevInit = null;
		
		for (int i = 0; i < maxInstructions; i++) {
			// Once the constructors diverge, the rest of each constructor is scanned. Any later
			// PUTFIELD to a field of this class means some constructor overrides the value, so the
			// field loses its default initializer.
			if (!initializersMatch) {
				for (ConstructorFieldFinder ctor : constructorFinders) {
					if (!ctor.hasMoreInstructions()) continue;
					final AbstractInsnNode currentInstruction = ctor.currentInstruction();
					if (currentInstruction.getOpcode() == Opcodes.PUTFIELD) {
						FieldInsnNode fin = (FieldInsnNode) currentInstruction;
						if (classNode.name.equals(fin.owner)) {
							// the fields in the original class can only be initialized if
							// all the constructors do so in the same way.
							initializedFields.remove(fieldsByName.get(fin.name));
						}
					}
					ctor.advance();
				}
				continue;
			}

			// The instruction matched in the previous step is committed only now, after every
			// constructor held it. If one diverged, initializersMatch is false and it is never
			// committed.
			if (prevInit != null) {
				if (prevInit instanceof LabelNode) {
					// Labels get fresh copies registered before use, so that instructions cloned
					// in later rounds refer to the copied label.
					clonedLabels.put((LabelNode) prevInit, new LabelNode(((LabelNode) prevInit).getLabel()));
				}
				if (prevInit.getOpcode() == Opcodes.PUTFIELD) {
					FieldInsnNode fieldInsn = (FieldInsnNode) prevInit;
					assert fieldInsn.owner.equals(classNode.name);
					// A PUTFIELD closes a round. The instructions gathered since the previous one,
					// without the PUTFIELD itself, become that field's initializer; a field set to
					// 1 gets ALOAD 0, ICONST_1.
					final List<AbstractInsnNode> roundClone = thisRound.stream()
							.map((iins) -> iins.clone(clonedLabels))
							.collect(Collectors.toUnmodifiableList());
					initializedFields.put(fieldsByName.get(fieldInsn.name), roundClone);
					thisRound.clear();
				} else {
					thisRound.add(prevInit);
				}
				prevInit = null;
			}

			for (int k = 0; k < constructorFinders.size(); k++) {
				final ConstructorFieldFinder ctor = constructorFinders.get(k);
				if (!ctor.hasMoreInstructions()) {
					initializersMatch = false;
					break;
				}
				AbstractInsnNode next = ctor.currentInstruction();
				// Only the first constructor is classified; the others just have to hold an equal
				// instruction at the same step.
				if (k == 0) {
					switch (ctor.checkInstruction()) {
						case VALID:
							prevInit = next;
							break;
						case NON_INITIALIZER_CALL:
							initializersMatch = false;
							break;
						// A second assignment in the common prefix means the first value does not
						// last, so the field is dropped and the walk stops.
						case ALREADY_SEEN_PUT_FIELD:
							assert next.getOpcode() == Opcodes.PUTFIELD;
							initializedFields.remove(fieldsByName.get(((FieldInsnNode) next).name));
							initializersMatch = false;
							break;
					}

				} else if (!ASMUtils.instructionsEquals(prevInit, next)) {
					initializersMatch = false;
				}
				if (initializersMatch) {
					ctor.advance();
				} else {
					break;
				}
			}
		}
		
		return initializedFields;
	}
	
	enum InitStatus {
		VALID,
		NON_INITIALIZER_CALL,
		ALREADY_SEEN_PUT_FIELD;
	}
	
	private final ClassNode classNode;
	private final MethodNode constructor;
	// the index of the next instruction to be considered for default initialization.
	// for a constructor, this will start right after the initial super or this constructor call.
	private int index = 0;
	/**
	 * These are the start labels of try blocks; they stop the walk and are never skipped.
	 */
	private final Set<Label> tryCatchLabels;
	private final Set<Label> jumpTargetLabels = new HashSet<>();
	private final Set<String> assignedFields = new HashSet<>();
	
	private ConstructorFieldFinder(@NotNull ClassNode classNode, @NotNull MethodNode constructor) {
		this.classNode = classNode;
		this.constructor = constructor;
		this.tryCatchLabels = constructor.tryCatchBlocks
				.stream()
				.map(tryCatchBlockNode -> tryCatchBlockNode.start.getLabel())
				.collect(Collectors.toSet());
		this.findSuperOrThisCall();
	}
	
	private boolean hasMoreInstructions() {
		// The last instruction of the list is never treated as available.
		return index+1 < constructor.instructions.size();
	}
	
	@NotNull
	private AbstractInsnNode currentInstruction() {
		if (!hasMoreInstructions()) {
			throw new IllegalStateException(String.format("snh: Constructor '%s' of class '%s' has no more instructions.",
					ASMUtils.toDisplayableString(constructor), ASMUtils.toFullyQualifiedName(classNode)));
		}
		return constructor.instructions.get(index);
	}
	
	/**
	 * Advances the current instruction by one position.
	 * <p>
	 *     Applies the following rules to skip past instructions:
	 *     <ul>
	 *         <li>Skip all LineNumberNode instructions.</li>
	 *         <li>Skip a label instruction that is neither a jump nor a try-catch target
	 *         if it is directly followed by a LineNumberNode.</li>
	 *     </ul>
	 * </p>
	 */
	private void advance() {
		this.index++;
		AbstractInsnNode next = index < constructor.instructions.size() ? constructor.instructions.get(index) : null;
		if (next instanceof LineNumberNode) {
			advance();
			return;
		}
		
		if (next instanceof LabelNode) {
			final Label lbl = ((LabelNode) next).getLabel();
			// A label that is neither a try start nor an already seen jump target is skipped when
			// a line number follows it. Otherwise it stays as the current instruction.
			boolean skippableLabel = !tryCatchLabels.contains(lbl) && !jumpTargetLabels.contains(lbl);
			if (!skippableLabel) {
				return;
			}
			
			if (index+1 < constructor.instructions.size()) {
				next = constructor.instructions.get(index+1);
			} else {
				next = null;
			}
			if (next instanceof LineNumberNode) {
				advance();
			}
		}
	}
	
	@NotNull
	private InitStatus checkInstruction() {
		AbstractInsnNode current = currentInstruction();
		
		// a POP is not part of the default initialization.
		if (current.getOpcode() == Opcodes.POP) {
			return InitStatus.NON_INITIALIZER_CALL;
		}
		
		// Slot 0 holds this in a constructor, so only loads and stores of other slots stop the
		// walk.
		if (current instanceof VarInsnNode
				&& ((VarInsnNode) current).var > 0) {
			// any instructions that read from local vars
			// indicate that this is not a trivial initializer
			return InitStatus.NON_INITIALIZER_CALL;
		}
		
		if (current instanceof MethodInsnNode
				&& ((MethodInsnNode) current).desc.endsWith(")V")) {
			String methodName = ((MethodInsnNode) current).name;
			// these are all methods with void return type and
			// non-trivial arg expressions passed in.
			if (!methodName.equals("<init>")) {
				return InitStatus.NON_INITIALIZER_CALL;
			}
		}
		
		if (current instanceof TableSwitchInsnNode
				|| current instanceof LookupSwitchInsnNode
				|| current.getOpcode() == Opcodes.RETURN) {
			return InitStatus.NON_INITIALIZER_CALL;
		}
		
		if (current instanceof JumpInsnNode) {
			// Recording the target lets its label later pass as part of a conditional initializer
			// expression and keeps advance from skipping it.
			this.jumpTargetLabels.add(((JumpInsnNode) current).label.getLabel());
		}
		
		if (current instanceof LabelNode) {
			final Label label = ((LabelNode) current).getLabel();
			if (tryCatchLabels.contains(label)) {
				// trying to start a try catch block as the default initializers;
				return InitStatus.NON_INITIALIZER_CALL;
			}
			if (!jumpTargetLabels.contains(label)) {
				// some weird jump target that is not part of the continuous
				// sequence of instructions we're looking at.
				return InitStatus.NON_INITIALIZER_CALL;
			}
			this.jumpTargetLabels.remove(label);
		}
		
		if (current.getOpcode() == Opcodes.PUTFIELD) {
			// A PUTFIELD reached while a jump target is still pending only runs on some paths.
			if (!jumpTargetLabels.isEmpty()) {
				return InitStatus.NON_INITIALIZER_CALL;
			}
			FieldInsnNode fieldInsn = (FieldInsnNode) current;
			if (!fieldInsn.owner.equals(classNode.name)) {
				return InitStatus.NON_INITIALIZER_CALL;
			}
			final String fieldName = fieldInsn.name;
			if (assignedFields.contains(fieldName)) {
				return InitStatus.ALREADY_SEEN_PUT_FIELD;
			}
			assignedFields.add(fieldName);
		}
		
		return InitStatus.VALID;
	}
	
	private void findSuperOrThisCall() {
		// Throws NullPointerException for a class without a superclass.
		String superName = Objects.requireNonNull(classNode.superName);
		
		while (index < constructor.instructions.size()) {
			final AbstractInsnNode next = constructor.instructions.get(index);
			if (next.getOpcode() == Opcodes.INVOKESPECIAL) {
				MethodInsnNode meth = (MethodInsnNode) next;
				if (meth.name.equals("<init>")
						&& (meth.owner.equals(superName) || meth.owner.equals(classNode.name))) {
					break;
				}
			}
			index++;
		}
		
		if (index >= constructor.instructions.size()) {
			throw new InvalidClassFileException(classNode, String.format("Can't find super or a this constructor call in constructor '%s'.",
					ASMUtils.toDisplayableString(constructor)));
		}
		
		// Moves past the super or this call, applying the skip rules, so index starts at the first
		// instruction after it.
		advance();
	}
	
}
