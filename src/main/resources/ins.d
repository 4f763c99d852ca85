Squirrels drop into each level and walk on their own. Hand them items so that every one of them reaches a trap before the clock runs out.
Keys: 2, 4, 6, 8 or the joystick move the cursor, 1, 3, 7 and 9 diagonally. Fire selects the squirrel under the cursor, 0 lets it go. * runs the game at double speed. A soft key pauses.
With a squirrel selected, keys 1 to 6 spend one item:
#0 1: a rope down a high ledge.
#1 2: a bridge over a gap.
#2 3: a blocker turns the others.
#3 4: climbing up a wall.
#4 5: digging down.
#5 6: digging through earth.
Items picked up on the way add to the counts at the bottom.
