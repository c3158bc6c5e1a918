// Stand-in for net.minecraft.core.particles.ParticleTypes (the mod's build host): the built-in particles the mod sends (nothing is shown; each is named after its field).
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("minecraft:particle_f_123747_");
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("minecraft:particle_f_123755_");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("minecraft:particle_f_123762_");
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("minecraft:particle_f_123789_");
    public static final SimpleParticleType f_123799_ = new SimpleParticleType("minecraft:particle_f_123799_");
    public static final SimpleParticleType f_123808_ = new SimpleParticleType("minecraft:particle_f_123808_");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:particle_f_123810_");
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("minecraft:particle_f_123812_");
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("minecraft:particle_f_123813_");
    public static final SimpleParticleType f_123815_ = new SimpleParticleType("minecraft:particle_f_123815_");
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("minecraft:particle_f_175830_");
    public static final SimpleParticleType f_235898_ = new SimpleParticleType("minecraft:particle_f_235898_");
}
