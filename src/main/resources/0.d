The squirrels want to reach the trap, but they turn back at the high ledge.
#0 Key 1: a rope.
Move the cursor onto a squirrel with the direction keys and press fire to select it. Then press 1: when it comes to the ledge it ties a rope there, and every squirrel that reaches the rope climbs down it.
Press 0 to let a selected squirrel go. The clock at the top right runs down; the count at the top left is the squirrels still alive.
Turn these pages with down and up, and close them with fire.
