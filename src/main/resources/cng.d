Every squirrel of all twenty-four levels has reached its trap.
Well done!
