// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.DepthStencilState: depth test and depth write.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
