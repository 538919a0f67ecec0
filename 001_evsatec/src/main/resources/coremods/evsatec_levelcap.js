// Tope de nivel: en StatsData de DMZ, las lecturas de maxValue, del total de stats y del freno y bono de
// gravedad pasan por LevelCapHooks y GravityTpHooks, que las acotan por la referencia de la config.
var ASMAPI = Java.type('net.minecraftforge.coremod.api.ASMAPI');
var Opcodes = Java.type('org.objectweb.asm.Opcodes');
var MethodInsnNode = Java.type('org.objectweb.asm.tree.MethodInsnNode');

var STATS = 'com/dragonminez/common/stats/StatsData';
var LEVEL_HOOKS = 'com/evsatec/levelcap/LevelCapHooks';
var GRAVITY_HOOKS = 'com/evsatec/levelcap/GravityTpHooks';

// Cambia cada llamada a owner.name desc por la estática hookOwner.hookName, que recibe el receptor (si lo hay)
// y los mismos argumentos y devuelve lo mismo: la pila queda igual.
function redirect(method, owner, name, desc, hookOwner, hookName) {
    var n = 0;
    var insns = method.instructions.toArray();
    for (var i = 0; i < insns.length; i++) {
        var insn = insns[i];
        if (insn instanceof MethodInsnNode && insn.owner == owner && insn.name == name && insn.desc == desc) {
            var hookDesc = insn.getOpcode() == Opcodes.INVOKESTATIC ? desc : '(L' + owner + ';' + desc.substring(1);
            method.instructions.set(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, hookOwner, hookName, hookDesc, false));
            n++;
        }
    }
    return n;
}

// Una línea en el log cuando las tres partes se parchearon, con cuántas llamadas cambió cada una.
var patched = {};
function done(method, part, n) {
    patched[part] = n;
    if (Object.keys(patched).length == 3) {
        ASMAPI.log('INFO', '[DB Galaxy] Coremod evsatec_levelcap: tope de nivel puesto en StatsData de DMZ (llamadas: costo '
            + patched.costo + ', defensa ' + patched.defensa + ', gravedad ' + patched.gravedad + ').');
    }
    return method;
}

function target(name, desc) {
    return {'type': 'METHOD', 'class': 'com.dragonminez.common.stats.StatsData', 'methodName': name, 'methodDesc': desc};
}

function initializeCoreMod() {
    return {
        'evsatec_levelcap_cost': {
            'target': target('getSingleStatCost', '(I)I'),
            'transformer': function (method) {
                return done(method, 'costo', redirect(method, STATS, 'getConfiguredMaxTotalStats', '()I',
                    LEVEL_HOOKS, 'costMaxTotalStats'));
            }
        },
        'evsatec_levelcap_defense': {
            'target': target('getBaseDamageReduction', '(D)D'),
            'transformer': function (method) {
                return done(method, 'defensa', redirect(method, STATS, 'getConfiguredMaxValue', '()I',
                    LEVEL_HOOKS, 'defenseMaxValue'));
            }
        },
        'evsatec_levelcap_gravity': {
            'target': target('getTpGravityMultiplier', '()D'),
            'transformer': function (method) {
                return done(method, 'gravedad',
                    redirect(method, 'com/dragonminez/common/config/GeneralServerConfig$GravityConfig',
                        'getHardStopThreshold', '()Ljava/lang/Double;', GRAVITY_HOOKS, 'tpHardStop')
                    + redirect(method, 'com/dragonminez/server/util/GravityLogic', 'getTrainingBonusGravity',
                        '(Lnet/minecraft/world/entity/player/Player;)D', GRAVITY_HOOKS, 'trainingBonusGravity'));
            }
        }
    };
}
