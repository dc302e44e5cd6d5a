package io.embrace.android.gradle.swazzler.instrumentation

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Inserts, at the entry of each hooked method of a class that implements the hook's interface
 * directly, a call to the hook with `this` and the method's arguments. Everything else passes
 * through unchanged.
 */
class SwazzleClassVisitor(private val apiVersion: Int, next: ClassVisitor) : ClassVisitor(apiVersion, next) {
    private var hooks: List<SwazzleHook> = emptyList()

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?,
    ) {
        hooks = SwazzleHooks.forInterfaces(interfaces)
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor? {
        val next = super.visitMethod(access, name, descriptor, signature, exceptions)
        val hook = hooks.firstOrNull { it.targetMethod == name && it.targetDescriptor == descriptor }
        if (hook == null || next == null) {
            return next
        }
        return object : MethodVisitor(apiVersion, next) {
            override fun visitCode() {
                super.visitCode()
                visitVarInsn(Opcodes.ALOAD, 0)
                var slot = 1
                for (argument in Type.getArgumentTypes(descriptor)) {
                    visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot)
                    slot += argument.size
                }
                visitMethodInsn(Opcodes.INVOKESTATIC, hook.hookOwner, hook.hookMethod, hook.hookDescriptor, false)
            }
        }
    }

    companion object {
        /**
         * Swazzles one class file; a class implementing none of the hooked interfaces is returned
         * as the same bytes.
         */
        @JvmStatic
        fun swazzle(classBytes: ByteArray): ByteArray {
            val reader = ClassReader(classBytes)
            if (SwazzleHooks.forInterfaces(reader.interfaces).isEmpty()) {
                return classBytes
            }
            val writer = ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
            reader.accept(SwazzleClassVisitor(Opcodes.ASM9, writer), 0)
            return writer.toByteArray()
        }
    }
}
