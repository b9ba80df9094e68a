package com.ixdaria.dependencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Setter injection of registered objects into the objects that asked for them, whichever comes
 * first. Each test uses global IDs of its own, since the injector is process-wide.
 */
public class DependencyInjectorTest {

    public static class ScoreBoard {
    }

    public static class Client {
        final List<Object> injected = new ArrayList<>();
        Object scoreBoard;

        public void setScoreBoard(Object scoreBoard) {
            this.scoreBoard = scoreBoard;
            injected.add(scoreBoard);
        }
    }

    @Test
    public void injectsThroughTheSetterWhetherRegisteredBeforeOrAfter() {
        Client early = new Client();
        DependencyInjector.requestInjection(early, "DependencyInjectorTest.Board", "scoreBoard");
        assertNull(early.scoreBoard);

        // Late registration reaches the object that asked earlier.
        ScoreBoard first = new ScoreBoard();
        DependencyInjector.registerObject(first, "DependencyInjectorTest.Board");
        assertSame(first, early.scoreBoard);
        assertSame(first, DependencyInjector.getObjectWithGlobalId("DependencyInjectorTest.Board"));

        // An object asking after registration gets it at once.
        Client late = new Client();
        DependencyInjector.requestInjection(late, "DependencyInjectorTest.Board", "scoreBoard");
        assertSame(first, late.scoreBoard);

        // A replacement reaches everyone who asked.
        ScoreBoard second = new ScoreBoard();
        DependencyInjector.registerObject(second, "DependencyInjectorTest.Board");
        assertSame(second, early.scoreBoard);
        assertSame(second, late.scoreBoard);
        assertEquals(2, early.injected.size());
    }

    @Test
    public void classRegistrationUsesTheSimpleNameAndItsPropertyName() {
        Client client = new Client();
        DependencyInjector.requestInjection(client, ScoreBoard.class);

        ScoreBoard board = new ScoreBoard();
        DependencyInjector.registerObject(board);

        assertSame(board, client.scoreBoard);
        assertSame(board, DependencyInjector.getObjectWithClass(ScoreBoard.class));
        assertSame(board, DependencyInjector.getObjectWithGlobalId("ScoreBoard"));
    }

    @Test
    public void requestForAPropertyWithoutSetterIsRefused() {
        try {
            DependencyInjector.requestInjection(new Client(), "DependencyInjectorTest.Board", "notificationCenter");
            fail("a property without a setter was accepted");
        } catch (RuntimeException expected) {
        }
    }
}
