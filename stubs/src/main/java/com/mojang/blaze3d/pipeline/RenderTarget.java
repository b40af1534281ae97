// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderTarget: a plain frame buffer description.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
