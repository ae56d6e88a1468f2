#cloud-config
# User data of a cloud pool's host: the login user cirya uses, with its key and sudo.
users:
  - name: ${sshUser}
    sudo: ALL=(ALL) NOPASSWD:ALL
    shell: /bin/bash
    ssh_authorized_keys:
      - ${sshPublicKey?trim}
