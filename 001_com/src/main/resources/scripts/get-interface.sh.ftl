# First line: the host's addresses; second line: the interface of the default route.
hostname -I
ip -o -4 route show to default | awk '{print $5; exit}'
