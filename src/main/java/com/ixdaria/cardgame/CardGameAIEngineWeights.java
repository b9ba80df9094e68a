package com.ixdaria.cardgame;

import com.galroren.json.JsonArray;
import com.galroren.util.StreamUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tunable numbers of an AI engine. A null list stands for the defaults, every weight 1.0.
 */
public class CardGameAIEngineWeights {

    public static final int NumWeights = 56;

    private List<Number> weights = defaultWeights();

    public static List<Number> defaultWeights() {
        return new ArrayList<Number>(Collections.nCopies(NumWeights, 1.0));
    }

    /**
     * Reads a JSON array of numbers, such as the file the weights optimizer writes.
     */
    public static List<Number> loadWeightsFromFile(String jsonPath) {
        try (InputStream in = new FileInputStream(jsonPath)) {
            JsonArray array = new JsonArray(StreamUtil.convertStreamToString(in, "UTF-8"));
            List<Number> weights = new ArrayList<>();

            for (Object value : array.toList()) {
                weights.add((Number) value);
            }

            return weights;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read weights from " + jsonPath, e);
        }
    }

    public void setWeights(List<Number> weights) {
        this.weights = (weights != null) ? new ArrayList<>(weights) : defaultWeights();
    }
}
