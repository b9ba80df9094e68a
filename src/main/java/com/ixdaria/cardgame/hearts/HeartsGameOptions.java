/*
 * Holds the Hearts rule settings on top of CardGameOptions, with defaults of a 100-point losing
 * score, passing on and the other three rules off. Options can come from defaults or from a
 * JSON-style map, where a missing key falls back to the same default. They are written back out
 * through toJson, a Coder and a readable summary, all using the same key names that
 * clientSupportedOptions lists.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.coding.Coder;
import com.galroren.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HeartsGameOptions extends CardGameOptions {
 
    /**
     * Builds a new mutable set on each call; its names match the keys read by the map constructor
     * and written by toJson.
     */
    public static Set<String> clientSupportedOptions() {
        String[] keys = new String[] { 
                "losingScore", 
                "jackOfDiamonds", 
                "passCards", 
                "queenSpadesBreaks", 
                "shootersChoice"
        };
        
        return new HashSet<>(Arrays.asList(keys));
    }
    
    /**
     * HeartsGame ends the match once any seat's score reaches this value's intValue.
     */
    private HeartsLosingScore losingScore;
    private boolean jackOfDiamonds;
    /**
     * When false, HeartsGame leaves the exchange direction unchanged between hands.
     */
    private boolean passCards;
    private boolean queenSpadesBreaks;
    private boolean shootersChoice;
    
    public HeartsGameOptions() {
        super();
        
        this.losingScore = HeartsLosingScore.Score100;
        this.jackOfDiamonds = false;
        this.passCards = true;
        this.queenSpadesBreaks = false;
        this.shootersChoice = false;
    }
    
    public HeartsGameOptions(Map<String,Object> jsonObject) {
        super(jsonObject);
        
        // The inherited helpers return the given default when a key is absent, keeping map-built
        // options in line with the no-argument constructor.
        this.losingScore = HeartsLosingScore.fromIntValue(intValue(jsonObject.get("losingScore"), 100));
        this.jackOfDiamonds = booleanValue(jsonObject.get("jackOfDiamonds"), false);
        this.passCards = booleanValue(jsonObject.get("passCards"), true);
        this.queenSpadesBreaks = booleanValue(jsonObject.get("queenSpadesBreaks"), false);
        this.shootersChoice = booleanValue(jsonObject.get("shootersChoice"), false);
    }

    public HeartsLosingScore getLosingScore() {
        return losingScore;
    }

    public void setLosingScore(HeartsLosingScore losingScore) {
        this.losingScore = losingScore;
    }

    public boolean isJackOfDiamonds() {
        return jackOfDiamonds;
    }

    public void setJackOfDiamonds(boolean jackOfDiamonds) {
        this.jackOfDiamonds = jackOfDiamonds;
    }

    public boolean isPassCards() {
        return passCards;
    }

    public void setPassCards(boolean passCards) {
        this.passCards = passCards;
    }

    public boolean isQueenSpadesBreaks() {
        return queenSpadesBreaks;
    }

    public void setQueenSpadesBreaks(boolean queenSpadesBreaks) {
        this.queenSpadesBreaks = queenSpadesBreaks;
    }

    public boolean isShootersChoice() {
        return shootersChoice;
    }

    public void setShootersChoice(boolean shootersChoice) {
        this.shootersChoice = shootersChoice;
    }
    
    @Override
    public JsonObject toJson() {
        // Builds on the base class's map, adding the five Hearts keys.
        JsonObject map = super.toJson();
        
        map.put("losingScore", this.losingScore.intValue());
        map.put("jackOfDiamonds", this.jackOfDiamonds);
        map.put("passCards", this.passCards);
        map.put("queenSpadesBreaks", this.queenSpadesBreaks);
        map.put("shootersChoice", this.shootersChoice);
        
        return map;
    }
    
    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);
        
        this.jackOfDiamonds = coder.decodeBoolean("jackOfDiamonds");
        this.passCards = coder.decodeBoolean("passCards");
        this.queenSpadesBreaks = coder.decodeBoolean("queenSpadesBreaks");
        this.shootersChoice = coder.decodeBoolean("shootersChoice");
        
        // The losing score is saved as its integer code and turned back into a constant, mirroring
        // encodeWithCoder.
        this.losingScore = HeartsLosingScore.fromIntValue(coder.decodeInt("losingScore"));
    }
    
    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);
        
        coder.encodeBoolean("jackOfDiamonds", this.jackOfDiamonds);
        coder.encodeBoolean("passCards", this.passCards);
        coder.encodeBoolean("queenSpadesBreaks", this.queenSpadesBreaks);
        coder.encodeBoolean("shootersChoice", this.shootersChoice);
        
        coder.encodeInt("losingScore", this.losingScore.intValue());
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // Passing shows only when off, because it is on by default: jack of diamonds on with
        // passing off gives "N Points, Jack of Diamonds, No Passing".
        sb.append(this.losingScore.intValue()).append(" Points");
        
        if (this.jackOfDiamonds) {
            sb.append(", Jack of Diamonds");
        }
        
        if (this.passCards == false) {
            sb.append(", No Passing");
        }

        if (this.queenSpadesBreaks) {
            sb.append(", Q-Spade Breaks");
        }
        
        if (this.shootersChoice) {
            sb.append(", Shooter's Choice");
        }

        return sb.toString();
    }
}
