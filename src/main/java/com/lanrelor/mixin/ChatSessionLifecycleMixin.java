/*
 * Hooks method_1481 at its start and end to keep chat session logging in step with world changes:
 * before the call, the current session ends if a world is already set and the incoming one
 * differs, and after the call a new session starts whenever the incoming world is non-null.
 */
package com.lanrelor.mixin;

import com.lanrelor.ChatSessionLogger;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class ChatSessionLifecycleMixin {
    @Shadow
    public class_638 field_1687;

    @Inject(method = "method_1481", at = @At("HEAD"))
    private void lanrelor$onBeforeJoinWorld(class_638 newWorld, CallbackInfo ci) {
        boolean hadWorld = this.field_1687 != null;
        // Passing the same world instance again ends nothing, yet the TAIL hook below still calls
        // startSessionForCurrentWorld.
        boolean worldChanging = hadWorld && this.field_1687 != newWorld;
        if (worldChanging) {
            ChatSessionLogger.endSession();
        }
    }

    @Inject(method = "method_1481", at = @At("TAIL"))
    private void lanrelor$onAfterJoinWorld(class_638 newWorld, CallbackInfo ci) {
        if (newWorld != null) {
            ChatSessionLogger.startSessionForCurrentWorld();
        }
    }
}
