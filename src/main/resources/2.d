On the right a pit waits, and a squirrel that falls in never gets out. The trap is on the left.
#2 Key 3: a blocker.
Select the first squirrel before it reaches the pit and press 3: it sets up a blocker in front of it, and every squirrel that meets the blocker turns around.
