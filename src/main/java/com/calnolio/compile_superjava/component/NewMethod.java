/*
 * Builds one method's bytecode on top of ExtendedGeneratorAdapter while tracking its local
 * variables for the debug table. The constructor visits the start label and registers the receiver
 * and each parameter at consecutive slots. newLocalVariable hands out further slots, and loadLocal
 * and storeLocal choose the typed opcode from the registered type. endMethod must be called
 * exactly once and last: it closes the scope with the end label, emits an entry for each
 * registered slot, finishes the method and then notifies the end listener.
 */
package com.calnolio.compile_superjava.component;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.LocalVariableTypeSignatureVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public class NewMethod extends ExtendedGeneratorAdapter {

	private final Method asmMethod;
	private final Consumer<NewMethod> endListener;
	
	private final Label methodStartLabel;
	private final Label methodEndLabel;
	/**
	 * Keyed by slot index; every load and store looks its slot up here, so an index must come from
	 * a parameter or from newLocalVariable.
	 */
	private final Map<Integer, LocalVariable> localVariables = new HashMap<>();
	/**
	 * Next free slot; it advances by the type's size, so a long or double takes two slots.
	 */
	private int nextLocalIndex = 0;
	
	private boolean endCalled = false;
	
	public NewMethod(int access, @NotNull Method method, @NotNull String[] argumentNames, @NotNull MethodVisitor methodVisitor, @NotNull Type declaringClassType, @Nullable String declaringClassSignature, @NotNull LambdaMethodCreator delayedLambdaMethodCreator, @NotNull Consumer<NewMethod> endListener) {
		this(access, method, argumentNames, Collections.emptyList(), methodVisitor, declaringClassType, declaringClassSignature, delayedLambdaMethodCreator, endListener);
	}
	
	public NewMethod(int access, @NotNull Method method, @NotNull String[] argumentNames, @NotNull List<String> argumentSignatures, @NotNull MethodVisitor methodVisitor, @NotNull Type declaringClassType, @Nullable String declaringClassSignature, @NotNull LambdaMethodCreator delayedLambdaMethodCreator, @NotNull Consumer<NewMethod> endListener) {
		super(Opcodes.ASM7, methodVisitor, access, method.getName(), method.getDescriptor(), declaringClassType, delayedLambdaMethodCreator);
		
		this.endListener = endListener;
		this.asmMethod = method;
		
		// Create labels and local variables
		this.methodStartLabel = new Label();
		this.methodEndLabel = new Label();
		// Visited before any instruction so that the parameters' scopes cover the whole body.
		this.visitLabel(this.methodStartLabel);
		
		if (!ASMUtils.isStatic(access)) {
			// this variable of an instance method
			String thisVariableSignature = LocalVariableTypeSignatureVisitor.buildLocalVariableTypeSignature(declaringClassType, declaringClassSignature);
			// The receiver always occupies slot 0 of an instance method, so it is registered
			// before the parameters.
			this.localVariables.put(0, new LocalVariable("this", declaringClassType, thisVariableSignature, methodStartLabel, methodEndLabel, nextLocalIndex++));
		}
		
		for (int i = 0; i < method.getArgumentTypes().length; i++) {
			Type argumentType = method.getArgumentTypes()[i];
			
			String argumentName;
			if (i < argumentNames.length) {
				argumentName = argumentNames[i];
			} else {
				// A missing name falls back to the slot number: for an instance method taking
				// (long, int) with no names, the long at slot 1 becomes var1 and the int at slot 3
				// becomes var3.
				argumentName = "var" + nextLocalIndex;
			}
			
			String signature;
			if (i < argumentSignatures.size()) {
				signature = argumentSignatures.get(i);
			} else {
				signature = null;
			}
			
			this.localVariables.put(nextLocalIndex, new LocalVariable(argumentName, argumentType, signature, methodStartLabel, methodEndLabel, nextLocalIndex));
			nextLocalIndex += argumentType.getSize();
		}
	}
	
	@NotNull
	public Label getMethodStartLabel() {
		return this.methodStartLabel;
	}
	
	@NotNull
	public Label getMethodEndLabel() {
		return this.methodEndLabel;
	}
	
	public int newLocalVariable(@NotNull String name, @NotNull Type type, @Nullable String signature, @NotNull Label endLabel) {
		// This start label stays unplaced until the first storeLocal, so the variable's scope
		// begins only once it holds a value; after parameters ending at slot 3, for example, a
		// double gets slot 3 and the next variable gets slot 5.
		Label startLabel = new Label();
		int localVariableIndex = nextLocalIndex;
		this.localVariables.put(localVariableIndex, new LocalVariable(name, type, signature, startLabel, endLabel, localVariableIndex));
		nextLocalIndex += type.getSize();
		return localVariableIndex;
	}
	
	public void loadLocal(int index) {
		LocalVariable localVariable = this.localVariables.get(index);
		// getOpcode turns ILOAD into the typed variant, such as ALOAD for a reference or LLOAD for
		// a long.
		this.mv.visitVarInsn(localVariable.type.getOpcode(Opcodes.ILOAD), index);
	}
	
	public void storeLocal(int index) {
		LocalVariable localVariable = this.localVariables.get(index);
		this.mv.visitVarInsn(localVariable.type.getOpcode(Opcodes.ISTORE), index);
		if (!localVariable.labelVisited) {
			this.visitLabel(localVariable.startLabel);
			localVariable.labelVisited = true;
		}
	}
	
	@Override
	public void endMethod() {
		if (endCalled) {
			throw new IllegalStateException("End method creation already called.");
		}
		// Set before anything is emitted, so a second call fails instead of writing the variable
		// table twice.
		endCalled = true;
		
		// Add all local variable declarations
		this.visitLabel(methodEndLabel);
		this.localVariables.forEach((index, localVariable) -> {
			this.visitLocalVariable(
					localVariable.name,
					localVariable.type.getDescriptor(), 
					localVariable.signature,
					localVariable.startLabel,
					localVariable.endLabel,
					localVariable.index);
		});
		
		// The local variable entries must be visited before super finishes the method, and the
		// listener runs only after that.
		super.endMethod();
		
		this.endListener.accept(this);
	}
	
	@NotNull
	public Method getAsmMethod() {
		return asmMethod;
	}
	
	private static class LocalVariable {
		private final String name;
		private final Type type;
		private final String signature;
		private final Label startLabel;
		private final Label endLabel;
		private final int index;
		private boolean labelVisited;
		private LocalVariable(@NotNull String name, @NotNull Type type, @Nullable String signature, @NotNull Label startLabel, @NotNull Label endLabel, int index) {
			this.name = name;
			this.type = type;
			this.signature = signature;
			this.startLabel = startLabel;
			this.endLabel = endLabel;
			this.index = index;
		}
	}
	
}
