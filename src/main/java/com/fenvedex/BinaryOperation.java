package com.fenvedex;

/**
 * Comparison of two operand values.
 */
public class BinaryOperation extends BinaryNode {

    /**
     * Reference to left-hand result value.
     */
    private Field2 leftPointer;

    /**
     * Reference to right-hand result value.
     */
    private Field2 rightPointer;

    /**
     * An internal reference to boolean result.
     */
    private BooleanField booleanResult;

    /**
     * Create a new operation.
     */
    public BinaryOperation(NamedValue token) {

        // Initialize parent:
        super(token);
    }

    /**
     * Fix Node internals.
     */
    public void init(Context context) {

        // Check children:
        super.init(context);

        // Check operand types:
        ClassMetaBase leftType = left.getType();
        ClassMetaBase rightType = right.getType();
        // Types are checked in the order written, before any swap, and an unknown type is given
        // code 14.
        checkTypeCompatibility(kind, leftType, rightType);

        // Set result type:
        setTypeByCode(12);

        // Save typed result:
        booleanResult = (BooleanField) result;

        // Keep the operand with the higher type code on the left:
        if (leftType == null || (rightType != null && leftType.getTypeCode() < rightType.getTypeCode())) {

            // Swap children:
            swapOperands();
        }

        // Initialize result status:
        resolveResultType();
        // The value pointers are refreshed after the possible swap, so they follow the current
        // left and right children.
        onChildChanged();
    }

    /**
     * Change children order and mirror the operation.
     */
    public void swapOperands() {

        // Exchange children:
        Condition temp = left;
        // The kind has to be mirrored together with the swap, or the operation would compare the
        // operands in the opposite sense.
        left = right;
        right = temp;

        // Mirror the operation for swapped operands:
        kind = flipOperation(kind, false);
    }

    /**
     * Return the operation code that fits swapped operands or, when sensitive, the negated
     * operation (as FilterNode applies a "!" to a comparison).
     */
    public static int flipOperation(int kind, boolean sensitive) {

        // Swapped operands: codes 8 and 10 exchange with each other, and so do 9 and 11. Negated:
        // 6 and 7 exchange, 8 and 11, 9 and 10. Every other code is left unchanged.
        switch (kind) {

            case 6:
                return (sensitive ? 7 : 6);
            case 7:
                return (sensitive ? 6 : 7);

            case 8:
                return (sensitive ? 11 : 10);
            case 9:
                return (sensitive ? 10 : 11);

            case 10:
                return (sensitive ? 9 : 8);
            case 11:
                return (sensitive ? 8 : 9);

            default:
                // Symmetric operation.
        }

        // Return unmodified:
        return kind;
    }

    /**
     * Resolve operation status from the operand statuses.
     */
    private void resolveResultType() {

        // When exactly one side has status 4, the other side's constraints and owner are adopted.
        // Two sides with status 1 or 6 combine only when they share the same owner and the same
        // constraints, and every other combination gives status 8.
        int a = left.status, b = right.status;
        if (a == 4) {

            // Right-value decides:
            if (b == 4) {

                // Both the same:
                status = 4;
            } else if (b == 1 || b == 6) {

                // Kind 7 gives 6 even when the other side's status is 1.
                if (b != 1 || kind == 7) {

                    status = 6;
                } else {

                    status = 5;
                }

                // Set optimizer objects:
                constraints = right.constraints;
                constraintOwner = right.constraintOwner;
            } else {

                status = 8;
            }
        } else if (b == 4) {

            // Left-value decides:
            if (a == 1 || a == 6) {

                if (a != 1 || kind == 7) {

                    status = 6;
                } else {

                    status = 5;
                }

                // Set optimizer objects:
                constraints = left.constraints;
                constraintOwner = left.constraintOwner;
            } else {

                status = 8;
            }
        } else if ((a == 1 || a == 6) && (b == 1 || b == 6)) {

            // Check equal constraints:
            if (left.constraintOwner == right.constraintOwner && left.constraints == right.constraints) {

                // Same constraints:
                constraints = left.constraints;
                constraintOwner = left.constraintOwner;
                status = 6;
            } else {

                status = 8;
            }
        } else {

            status = 8;
        }
    }

    /**
     * Sub-node was changed.
     */
    public void onChildChanged() {

        // Update comparable values:
        leftPointer = left.result;
        rightPointer = right.result;
    }

    /**
     * Compare operand types for known and comparable relation.
     */
    private void checkTypeCompatibility(int kind, ClassMetaBase t1, ClassMetaBase t2) {

        // Get type codes (14 for an unknown type):
        int a = (t1 == null ? 14 : t1.getTypeCode());
        int b = (t2 == null ? 14 : t2.getTypeCode());
        // For kinds 6 and 7, an unknown type is accepted only against a code above 7. Different
        // codes must merge to a code of zero or more, and code 13 requires assignability in either
        // direction.
        if (kind == 6 || kind == 7) {

            // Check possible assign condition:
            if (a == 14) {

                // Other operand must have a type code above 7:
                if (b <= 7) {

                    // Error:
                    reportOperandError();
                }

                return;
            } else if (b == 14) {

                // Other operand must have a type code above 7:
                if (a <= 7) {

                    // Error:
                    reportOperandError();
                }

                return;
            } else if (a != b) {

                // Check possible cast:
                if (mergeTypeCode(a, b) < 0) {

                    // Unmatched types:
                    reportOperandError();
                }

                return;
            } else if (a == 13) {

                // Check type comparability:
                if (!t1.isAssignableFrom(t2) && !t2.isAssignableFrom(t1)) {

                    // Error:
                    reportOperandError();
                }

                // Assignable/comparable classes.
            }
        } else {

            // Other operations requires strong type:
            if (a == b) {

                // Check for valid comparable type:
                if (a >= 12) {

                    // Error:
                    reportOperandError();
                }
            } else {

                // Left and right must have the same/cast-compatible type:
                if (mergeTypeCode(a, b) < 0) {

                    // Unmatched types:
                    reportOperandError();
                }
            }
        }
    }

    /**
     * Evaluate comparable subtree.
     */
    public boolean isSatisfiable() {

        // Check left:
        if (!left.isSatisfiable()) {

            // Failed:
            return false;
        }

        // Check right:
        if (!right.isSatisfiable()) {

            // Failed:
            return false;
        }

        // Compare values and set result state:
        booleanResult.set(leftPointer.evalCompare(kind, rightPointer));
        // Both operands are evaluated first, and if either fails, false is returned without
        // updating the result.
        return true;
    }

}
