// Cuerpo flexible: GeoRenderer.renderCubesOfBone (GeckoLib) empieza preguntando a
// MotionBend.renderCubesOfBone, que dibuja el hueso doblado y responde true, o false para el dibujo normal.
var ASMAPI = Java.type('net.minecraftforge.coremod.api.ASMAPI');
var Opcodes = Java.type('org.objectweb.asm.Opcodes');
var InsnList = Java.type('org.objectweb.asm.tree.InsnList');
var InsnNode = Java.type('org.objectweb.asm.tree.InsnNode');
var VarInsnNode = Java.type('org.objectweb.asm.tree.VarInsnNode');
var MethodInsnNode = Java.type('org.objectweb.asm.tree.MethodInsnNode');
var JumpInsnNode = Java.type('org.objectweb.asm.tree.JumpInsnNode');
var LabelNode = Java.type('org.objectweb.asm.tree.LabelNode');

function initializeCoreMod() {
    return {
        'evsatec_bend': {
            'target': {
                'type': 'METHOD',
                'class': 'software.bernie.geckolib.renderer.GeoRenderer',
                'methodName': 'renderCubesOfBone',
                'methodDesc': '(Lcom/mojang/blaze3d/vertex/PoseStack;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V'
            },
            'transformer': function (method) {
                // this, poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha
                var list = new InsnList();
                list.add(new VarInsnNode(Opcodes.ALOAD, 0));
                list.add(new VarInsnNode(Opcodes.ALOAD, 1));
                list.add(new VarInsnNode(Opcodes.ALOAD, 2));
                list.add(new VarInsnNode(Opcodes.ALOAD, 3));
                list.add(new VarInsnNode(Opcodes.ILOAD, 4));
                list.add(new VarInsnNode(Opcodes.ILOAD, 5));
                for (var i = 6; i <= 9; i++) list.add(new VarInsnNode(Opcodes.FLOAD, i));
                list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, 'com/evsatec/client/motion/MotionBend', 'renderCubesOfBone',
                    '(Lsoftware/bernie/geckolib/renderer/GeoRenderer;Lcom/mojang/blaze3d/vertex/PoseStack;Lsoftware/bernie/geckolib/cache/object/GeoBone;'
                    + 'Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)Z', false));
                var drawNormally = new LabelNode();
                list.add(new JumpInsnNode(Opcodes.IFEQ, drawNormally));
                list.add(new InsnNode(Opcodes.RETURN));
                list.add(drawNormally);
                method.instructions.insert(list);
                ASMAPI.log('INFO', '[DB Galaxy] Coremod evsatec_bend: gancho de cuerpo flexible puesto en GeoRenderer.renderCubesOfBone.');
                return method;
            }
        }
    };
}
