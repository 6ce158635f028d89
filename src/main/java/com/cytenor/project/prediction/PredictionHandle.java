package com.cytenor.project.prediction;

import java.util.concurrent.CompletionStage;

/** Handle for an active prediction generation. */
public interface PredictionHandle {
    CompletionStage<PredictionResult> completion();

    void cancel();
}
