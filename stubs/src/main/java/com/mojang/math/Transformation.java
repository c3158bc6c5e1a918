// Stand-in for com.mojang.math.Transformation (the mod's build host): only what the mod calls.
package com.mojang.math;

public class Transformation {
}
