/*
 * Runs its child statements in order while a condition on a script variable holds, spreading the
 * work over repeated execute calls. Each execute re-tests the condition first; once it fails, the
 * block marks itself finished and reports done without running the children. Otherwise children
 * run from childIndex and stop at the first one whose execute returns false, so the next call
 * resumes at that child.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.GameDataTables;
import com.obvilio.game.ScriptRuntime;

import java.util.Vector;

/**
 * Conditional block: IF condition THEN execute children.
 */
public final class ConditionalBlock extends Statement {
    private boolean finished;
    private int childIndex;
    public Vector children;

    public ConditionalBlock(int type, String value) {
        case_id = type;
        arg = value;
        children = new Vector(10);
    }

    @Override
    public final boolean execute(ScriptRuntime runtime) {
        // finished stays set after one failed test, so the condition is not read again until
        // reset, even if the variable later changes.
        if (finished || !checkCondition(runtime)) {
            finished = true;
            return true;
        }

        int size = children.size();
        int i = childIndex;
        while (i < size && ((Statement) children.elementAt(i)).execute(runtime)) {
            ++i;
            ++childIndex;
        }

        // Returns false while a child is still pending; childIndex stays on that child.
        return (childIndex >= size);
    }

    /**
     * Check the condition: variable value compared with the target by relOp.
     */
    private boolean checkCondition(ScriptRuntime runtime) {
        String varName = getArg(0);
        int relOp = Integer.parseInt(getArg(1));
        int target = Integer.parseInt(getArg(2));

        // Example: target 100 passes when the flag is clear and target 101 passes when it is set;
        // the variable and operator are not consulted.
        if (target > 99) {
            // targets above 99 select a global flag check instead of a comparison
            if (target == 100) {
                return !GameDataTables.isSpecialFlagSet();
            }
            return GameDataTables.isSpecialFlagSet();
        }

        int valueToCheck = runtime.readVariable(varName, target);

        // Example: a variable value of 5 with target 3 and relOp 0 gives true; any relOp outside 0
        // to 5 falls through to false.
        switch (relOp) {
            case 0: return valueToCheck > target;
            case 1: return valueToCheck < target;
            case 2: return valueToCheck >= target;
            case 3: return valueToCheck <= target;
            case 4: return valueToCheck == target;
            case 5: return valueToCheck != target;
        }
        return false;
    }

    @Override
    public final void reset() {
        childIndex = 0;
        finished = false;
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Statement child = (Statement) children.elementAt(i);
            child.reset();
        }
    }

    @Override
    public final boolean isSatisfied(ScriptRuntime runtime) {
        int size = children.size();
        // True only after every child has completed; with no children it is true at once.
        return childIndex == size;
    }

    public final void addChild(Statement child) {
        this.children.addElement(child);
    }
}
